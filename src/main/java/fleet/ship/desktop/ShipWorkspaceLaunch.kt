/*
 * Launches a local workspace server under a logging context tied to the ship and workspace, by
 * calling launchWorkspaceServer inside withContext with FleetMDC.forWorkspace.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * The ship id and the workspace uid as a string make up the context, so calls made inside the
 * block run with it. The Consumed result of launchWorkspaceServer is returned as is.
 */
internal suspend fun CoroutineScope.shipWorkspaceLaunch(
        shipId: ShipId,
        workspaceId: WorkspaceId,
        localFsd: LocalFsd,
        pluginsMode: PluginConfigResolutionMode,
        host: HostId,
        shipBundle: ShipBundle,
        localConnection: LocalConnection,
        pluginsInstallation: PluginInstallation,
        cc: suspend (LocalWorkspace) -> Consumed,
    ): Consumed =
        withContext(FleetMDC.forWorkspace(shipId.id, workspaceId.uid.toString())) { launchWorkspaceServer(localFsd, pluginsMode, host, workspaceId, shipBundle, localConnection, pluginsInstallation, cc) }
