/*
 * Starts picking the default shared desktop ship in a separate coroutine, then runs the layout
 * recovery step that leads to the startup barrier without waiting for that pick; every argument is
 * passed unchanged to layoutRecoveryJob.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.use

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.startupBarrierJob(
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  launch {
    with(StartupContext.get()) {
      pickDefaultSharedDesktopShip(waitForBarrier = true)
    }
  }.use {
    // launch returns without suspending, so this call can begin while the ship pick is still
    // running.
    layoutRecoveryJob(withLayoutRecovery, performUntilStartupBarrierIsReleasedActivity, persistShip, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow)
  }
}
