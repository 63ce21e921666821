// Stand-in for the frontend UI's internal entities: the kernel of the workspace the frontend shows.
package fleet.frontend.ui.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Transactor

class WorkspaceKernelEntity : Entity() {
  companion object : EntityType<WorkspaceKernelEntity>(WorkspaceKernelEntity::class.java, ::WorkspaceKernelEntity) {
    val kernelAttr = attr<Transactor>("kernel")
  }
}
