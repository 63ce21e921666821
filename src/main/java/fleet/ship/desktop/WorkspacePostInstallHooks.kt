/*
 * Runs the post-installation hooks for the request's type once plugins are loaded. The frontend
 * pass invokes it through withContext with the workspace kernel installed, so these hooks run in
 * that kernel's context.
 */
package fleet.ship.desktop

import fleet.dock.connectors.PostInstall
import fleet.kernel.plugins.waitForPlugins
import fleet.ship.desktop.PostInstallationWorkspaceShipLauncher.Companion.logger
import kotlinx.coroutines.CoroutineScope

internal class WorkspacePostInstallHooks(
  private val postInstall: PostInstall,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    waitForPlugins()
    logger.info { "Trying to run workspace post-installation hooks" }
    runPostInstallHooks(postInstall.type)
  }
}
