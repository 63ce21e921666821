/*
 * Runs the same frontend launch as runFleetFrontend, wrapped in withFusApis.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Takes the same parameters as runFleetFrontend, so callers can use either entry point with
 * identical arguments.
 */
internal suspend fun CoroutineScope.runFusFrontend(
  shipParams: SupervisorShipParams,
  shipBundle: ShipBundle,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  localFsd: LocalFsd,
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  withFusApis {
    // Each argument is passed by name and unchanged, so runFleetFrontend still decides layout
    // recovery from shipParams and shipBundle.
    runFleetFrontend(
      shipParams = shipParams,
      shipBundle = shipBundle,
      pluginsMode = pluginsMode,
      host = host,
      workspaceId = workspaceId,
      shipId = shipId,
      localFsd = localFsd,
      pluginsInstallation = pluginsInstallation,
      localWorkspaceDeferred = localWorkspaceDeferred,
      body = body,
    )
  }
}
