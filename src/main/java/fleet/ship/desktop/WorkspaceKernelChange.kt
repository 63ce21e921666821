/*
 * Creates a WorkspaceKernelEntity holding a workspace's transactor, either by awaiting the
 * workspace and committing its own change or by returning a block for a caller's change.
 */
package fleet.ship.desktop

import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.change
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.Deferred
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.Transactor

/**
 * Records the local workspace's transactor as a new WorkspaceKernelEntity.
 */
internal suspend fun workspaceKernelChange(localWorkspaceDeferred: Deferred<LocalWorkspace>) {
    // If the deferred failed, await rethrows its exception and no entity is created.
    val workspaceKernel = localWorkspaceDeferred.await().transactor
    change { new(WorkspaceKernelEntity) { it[WorkspaceKernelEntity.kernelAttr] = workspaceKernel } }
}

internal fun workspaceKernelChange(workspaceKernel: Transactor): ChangeScope.() -> Unit = {
  new(WorkspaceKernelEntity) {
    it.set(WorkspaceKernelEntity.kernelAttr, workspaceKernel)
  }
}
