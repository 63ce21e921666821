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
import kotlinx.coroutines.withContext
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Runs [body] inside a test tree: the frontend DB is opened in the "db" local storage, the app entities are
 * initialized and the rest happens within the local topology of [localFsd].
 */
private suspend fun startTestTree(
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  localFsd: LocalFsd,
  initAppEntities: ChangeScope.() -> Unit,
  isRemote: Boolean,
  shipParams: Any?,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  withLayoutRecovery: suspend (suspend CoroutineScope.() -> Unit) -> Unit,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit
) {
  withTestTree(testDataRegistry) { testTreeStateFlow ->
    val renderLoop = coroutineContext[RenderLoop]!!
    val storage = coroutineContext[LocalStorage]!!
    withLocalDbStorage("db", frontendDbStorageKey, storage) {
      // Ship entities are written in one change before the topology starts, so services opened
      // within it see them.
      change {
        initializeShipEntities(initAppEntities, isRemote, shipParams)
      }
      withLocalTopology(localFsd.localFsdRoute, localFsd.localRpcEngine.serviceProxy, localFsd.localRpcEngine.invocationHandlerFactory, localFsd.localRpcEngine.activeConnections) {
        val pluginManager = run {
          if (provideMarketplaceRepository) {
            val repo = providePluginMarketRepository()
            repo.pluginManager(pluginsMode)
          }
          else {
            // Without the marketplace repository, the plugin manager starts with an empty plugin
            // list.
            PluginManager(emptyList())
          }
        }
        withPlugins(pluginManager) {
          withLayoutRecovery {
            // The barrier activity completes before the ship is created, so nothing in the ship or
            // window system starts while startup work is still pending.
            performUntilStartupBarrierIsReleasedActivity()
            val ship = localFsdSshShip(persistShip)
            // The window system runs on the render loop's dispatcher, so the ship and body get
            // UI-thread access; leaving this out would run window code on whatever dispatcher the
            // layout recovery uses.
            withContext(renderLoop) {
              windowManager.withWindowSystem(true, ship) {
                body(ship)
              }
            }
          }
        }
      }
    }
  }
}
