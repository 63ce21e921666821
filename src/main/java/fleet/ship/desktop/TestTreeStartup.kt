/*
 * Starts a frontend test tree in nested steps: the window test data registry feeds a test tree, a
 * frontend database is opened on the local storage from the coroutine context and seeded with app
 * entities in one change, and the frontend workers then run inside the local topology built from
 * the given LocalFsd.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.withLocalDbStorage
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.change
import fleet.ship.LocalFsd
import fleet.ship.withLocalTopology
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Runs [body] inside a test tree: the frontend DB is opened in the "db" local storage, the app entities are
 * initialized and the rest happens within the local topology of [localFsd].
 */
internal suspend fun startTestTree(
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  localFsd: LocalFsd,
  initAppEntities: ChangeScope.() -> Unit,
  isRemote: Boolean,
  shipParams: Any?,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit
) {
  // The state flow given by the test tree is passed unchanged to the worker step, together with
  // the same registry.
  withTestTree(testDataRegistry) { testTreeStateFlow ->
    val renderLoop = coroutineContext[RenderLoop]!!
    // Like the render loop lookup above, this !! throws a NullPointerException when the coroutine
    // context holds no LocalStorage.
    val storage = coroutineContext[LocalStorage]!!
    withLocalDbStorage("db", frontendDbStorageKey, storage) {
      change {
        // Entities are initialized in a single change before the topology and workers start, so
        // they are already in the database when those steps begin.
        InitAppEntitiesChange(initAppEntities, isRemote, shipParams)()
      }
      withLocalTopology(localFsd.localFsdRoute, localFsd.localRpcEngine.serviceProxy, localFsd.localRpcEngine.invocationHandlerFactory, localFsd.localRpcEngine.activeConnections) {
        // Gets the render loop read before the storage scope opened, plus every caller option as
        // passed in.
        withFrontendWorkers(pluginsMode, provideMarketplaceRepository, withLayoutRecovery, performUntilStartupBarrierIsReleasedActivity, persistShip, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow)
      }
    }
  }
}
