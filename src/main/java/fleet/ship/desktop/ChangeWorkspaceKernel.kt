/*
 * Waits for the local workspace, then applies the workspace kernel change built from its
 * transactor.
 */
package fleet.ship.desktop

import fleet.kernel.change
import kotlinx.coroutines.Deferred
import fleet.workspace.LocalWorkspace

internal suspend fun changeWorkspaceKernel(localWorkspaceDeferred: Deferred<LocalWorkspace>) {
  change(workspaceKernelChange(localWorkspaceDeferred.await().transactor))
}
