/*
 * Runs workersScope inside the block given to withWorkers, so plugin loading and the startup
 * barrier steps run within whatever withWorkers sets up around that block.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.plugins.withWorkers

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal suspend fun CoroutineScope.withFrontendWorkers(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // Every argument is forwarded unchanged and in the same order, and workersScope runs only when
  // withWorkers invokes this block.
  withWorkers { workersScope(pluginsMode, provideMarketplaceRepository, withLayoutRecovery, performUntilStartupBarrierIsReleasedActivity, persistShip, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow) }
}
