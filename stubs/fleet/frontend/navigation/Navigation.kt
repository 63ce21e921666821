// Stand-in for the frontend's navigation model: the open views and the files they show.
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import java.nio.file.Path

data class FileAddress(val path: Path)

/** An open view; placed in a window by a tab (fleet.frontend.layout.TabEntity). */
class ViewEntity : Entity() {
  companion object : EntityType<ViewEntity>(ViewEntity::class.java, ::ViewEntity) {
    val fileAddressAttr = attr<FileAddress?>("fileAddress")
  }
}
