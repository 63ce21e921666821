/*
 * Builds a frontend Ship from the running state, render loop, window manager, commands scope and
 * test registries. It hands the ship to the caller's body, then stops the render loop and waits
 * for it to finish.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.runFrontendShip(
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
  commandsScope: CoroutineScope,
) {
  val ship = frontendShip(runningState, renderLoop, windowManager, commandsScope, testDataRegistry, testTreeStateFlow)
  body(ship)
  // This runs only after body returns normally, so the render loop serves the ship for the whole
  // body. If body throws, this step is skipped.
  renderLoop.stopAndJoin()
}
