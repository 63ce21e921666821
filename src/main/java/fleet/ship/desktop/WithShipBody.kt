/*
 * Starts a local workspace ship and runs the caller's body against it. withShipBody opens a
 * transactor and picks a plugin installation mode and a plugin config source. Inside a server
 * request dispatcher and saga scope, it starts the ship as an async resource and runs the frontend
 * with that deferred workspace. The resource stays held until launchFrontend finishes.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.codecache.ModuleLayerLoader
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.plugins.withTransactor
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.sagaScope
import fleet.preferences.fleetProperty
import fleet.preferences.isFleetShortCircuitMode
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.withServerRequestDispatcher

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

suspend fun CoroutineScope.withShipBody(
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  shipId: ShipId,
  localFsd: LocalFsd,
  command: LocalWorkspaceCommand,
  transientShipParams: Map<String, Any?>,
  shipParams: LocalWorkspaceParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // module layer loader installed by the dock, if any
  val dockModuleLayerLoader =
    coroutineContext[dockModuleLayerLoaderKey]
      ?.value
  // Read once so the installation mode, the installation and the frontend all see the same
  // short-circuit flag.
  val isShortCircuited = isFleetShortCircuitMode()
  val middleware = LeaderTransactorMiddleware(commonInstructionSet.encoder())
  withTransactor(middleware) { commonKernel ->
    val mode =
      if (isShortCircuited) {
        // Only short-circuit mode ties the installation to this transactor's common kernel;
        // Separate mode takes no kernel.
        PluginInstallation.Mode.ShortCircuit(commonKernel)
      }
      else {
        PluginInstallation.Mode.Separate
      }
    // dockModuleLayerLoader is null when the coroutine context carries no dock loader; the ship
    // bundle's layer is the only layer in the list.
    val installation =
      PluginInstallation(
        mode,
        coordinatesResolution,
        moduleLayerLoader,
        dockModuleLayerLoader,
        listOf(shipBundle.moduleLayer),
        isShortCircuited,
      )
    // an explicitly configured resolved plugins file takes precedence over the settings flow
    val resolutionMode =
      fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let {
        // The property holds a file path whose whole text is decoded as ResolvedPluginsConfig
        // JSON; an unreadable file or bad JSON throws here, before any server starts.
        PluginConfigResolutionMode.Resolved(Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(it).toFile().readText()))
      }
      ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
    withServerRequestDispatcher { connection ->
      sagaScope {
        // Callers must put a DockIdentity on the coroutine context, otherwise this throws
        // IllegalArgumentException before the ship is launched.
        val dockIdentity = requireNotNull(coroutineContext[DockIdentity]) { "no DockIdentity on coroutine context" }
        val host = HostId(UID.fromString(dockIdentity.hostId))
        // The ship id string is parsed as a UID and reused as the workspace id.
        val workspaceId = WorkspaceId(UID.fromString(shipId.id))
        val shipResource = resource { cc ->
          launchInShipContext(shipId, workspaceId, localFsd, resolutionMode, host, shipBundle, connection, installation, cc)
        }.async()
        // The workspace resource is scoped to this block, so it is released when launchFrontend
        // returns or throws.
        shipResource.use { deferredWorkspace ->
          launchFrontend(shipId, workspaceId, shipBundle, transientShipParams, resolutionMode, shipParams, localFsd, host,
                         isShortCircuited, installation, deferredWorkspace, body)
        }
      }
    }
    // Logged only when the dispatcher block returns normally; an exception skips this line.
    LocalWorkspaceShipLauncher.logger.debug("workspace server terminated")
  }
}
