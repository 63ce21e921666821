/*
 * Starts the Fleet product frontend for the supervisor with the marketplace repository and the
 * default skeleton, then installs frontend plugins on the resulting ship and runs the supervisor
 * body there. Every other argument is forwarded to withFleetProductFrontend unchanged.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.isExpired
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Layout recovery is passed as a lambda that calls recoverFleetLayout, or as null when it is off.
 * For example, recoverLayout true with an expired bundle descriptor passes null. The ship given to
 * the final lambda goes to installFrontendPlugins along with pluginsInstallation,
 * localWorkspaceDeferred and body.
 */
internal suspend fun CoroutineScope.runFleetFrontend(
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
  // Layout is only recovered when requested and the ship bundle has not expired
  val enableLayoutRecovery = shipParams.recoverLayout && !shipBundle.shipBundleDescriptor.isExpired()
  // The supervisor's frontend is the one with the marketplace repository.
  withFleetProductFrontend(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = true,
    frontendHostId = host,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = Skeleton.default(),
    withLayoutRecovery = if (enableLayoutRecovery) { { recoverFleetLayout(it) } } else null,
  ) { frontendShip ->
    installFrontendPlugins(frontendShip, pluginsInstallation, localWorkspaceDeferred, body)
  }
}
