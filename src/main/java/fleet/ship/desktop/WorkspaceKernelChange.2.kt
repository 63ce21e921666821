package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.Transactor

/**
 * Returns a change that creates a new WorkspaceKernelEntity holding the given transactor in
 * kernelAttr.
 */
internal fun workspaceKernelChange(workspaceKernel: Transactor): ChangeScope.() -> Unit = {
  new(WorkspaceKernelEntity) {
    it.set(WorkspaceKernelEntity.kernelAttr, workspaceKernel)
  }
}
