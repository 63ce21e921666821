/*
 * Launches the workspace server inside a coroutine context that adds FleetMDC workspace data built
 * from the ship id and the workspace uid, so logging done during the launch runs with both values
 * in its diagnostic context.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.ship.LocalFsd
import fleet.util.async.Consumed
import fleet.util.logging.slf4j.FleetMDC
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.withContext

internal suspend fun launchInShipContext(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
) = withContext(
  FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())
) {
  // The shipId is used only for that logging context; every other argument goes on to
  // launchWorkspaceServer in the same form.
  launchWorkspaceServer(
    localFsd,
    pluginsMode,
    host,
    workspaceId,
    shipBundle,
    localConnection,
    pluginsInstallation,
    cc
  )
}
