// Stand-in for fleet.common.topology: the filesystems of the hosts of a workspace, as entities.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId

data class OS(val name: String)

/** The filesystem of a host, reached on [route]. */
class Filesystem : Entity() {
  val hostId by HostIdAttr
  val os by OsAttr
  val route by RouteAttr

  companion object : EntityType<Filesystem>(Filesystem::class.java, ::Filesystem) {
    val HostIdAttr = attr<HostId>("hostId")
    val OsAttr = attr<OS>("os")
    val RouteAttr = attr<String>("route")

    fun lookup(hostId: HostId): Filesystem? = all().firstOrNull { it.hostId == hostId }
  }
}
