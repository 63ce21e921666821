/*
 * Runs the supervisor frontend for the given ship inside a frontend plugin installation whose
 * plugins follow the workspace, then logs that the supervisor has exited.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.FrontendPluginsMode
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.installFrontendPlugins(frontendShip: Ship,
                                                           pluginsInstallation: PluginInstallation,
                                                           localWorkspaceDeferred: Deferred<LocalWorkspace>,
                                                           body: suspend CoroutineScope.(Ship) -> Unit) {
  with(pluginsInstallation) {
    // The supervisor frontend, and so the body, runs inside this block.
    frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
      launchSupervisorFrontend(localWorkspaceDeferred, frontendShip, body)
    }
  }
  // Logged only if plugin installation returns normally; an exception skips this line.
  SupervisorShipLauncher.logger.debug("supervisor exited")
}
