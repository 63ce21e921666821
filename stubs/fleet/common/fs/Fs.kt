// Stand-in for fleet.common.fs: the root folders that a workspace shares.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import java.nio.file.Path

data class DirAddress(val path: Path)

class SharedWorkspaceRootEntity : Entity() {
  val dirAddress by DirAddressAttr

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class.java, ::SharedWorkspaceRootEntity) {
    val DirAddressAttr = attr<DirAddress>("dirAddress")
  }
}
