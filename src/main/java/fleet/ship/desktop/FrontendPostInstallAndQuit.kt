/*
 * Runs the frontend half of a post-install run. It waits until the local workspace exists and
 * plugins are loaded, then runs two hook passes of the same installation type one after the other,
 * and only then asks for exit.
 */
package fleet.ship.desktop

import fleet.dock.api.DockExit
import fleet.dock.connectors.PostInstall
import fleet.kernel.KernelContextElement
import fleet.kernel.plugins.waitForPlugins
import fleet.ship.desktop.PostInstallationWorkspaceShipLauncher.Companion.logger
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

// Runs the frontend hooks, then the workspace hooks in the workspace kernel, and exits the dock.
internal class FrontendPostInstallAndQuit(
  private val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  private val postInstall: PostInstall,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The workspace is awaited first, so no hook starts before it exists; its transactor becomes
    // the kernel for the second pass.
    val workspaceKernel = localWorkspaceDeferred.await().transactor
    waitForPlugins()
    logger.info { "Trying to run frontend post-installation hooks" }
    runPostInstallHooks(postInstall.type)
    withContext(KernelContextElement(workspaceKernel), WorkspacePostInstallHooks(postInstall))
    // The !! throws if the scope's context has no DockExit; exit code 0 is requested only once
    // both passes have returned.
    scope.coroutineContext[DockExit]!!.quit(0)
  }
}
