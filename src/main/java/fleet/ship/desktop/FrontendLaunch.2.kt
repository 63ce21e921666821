package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.Skeleton
import fleet.ship.LocalFsd
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Starts a sandboxed product frontend with the default skeleton, then hands it to FrontendBlock
 * along with the plugin installation, the pending workspace and the post-install descriptor.
 */
internal class FrontendLaunch(
  private val pluginsMode: PluginConfigResolutionMode,
  private val host: HostId,
  private val workspaceId: WorkspaceId,
  private val shipId: ShipId,
  private val shipParams: Unit,
  private val localFsd: LocalFsd,
  private val pluginsInstallation: PluginInstallation,
  private val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  private val postInstall: PostInstall,
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
) : suspend CoroutineScope.() -> Unit {
  /**
   * The caller's scope is not passed on; withFleetProductFrontend creates the frontend's own scope
   * for the body.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    withFleetProductFrontend(
      pluginsMode = pluginsMode,
      sandbox = true,
      host = host,
      workspaceId = workspaceId,
      shipId = shipId,
      shipParams = shipParams,
      localFsd = localFsd,
      skeleton = Skeleton.default(),
      body = FrontendBlock(pluginsInstallation, localWorkspaceDeferred, postInstall, body)
    )
  }
}
