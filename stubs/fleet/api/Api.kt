// Stand-in for fleet.api: the ids of hosts, users and workspaces.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class HostId(val uid: UID)

@Serializable
data class UserId(val uid: UID)

@Serializable
data class WorkspaceId(val uid: UID) {
  /** The id under which the workspace's shared entities are known to every peer. */
  fun toSharedId(): String = "workspace:${uid.id}"
}
