// Stand-in for what a workspace publishes to its peers: its address, its lobby thumbprint and who may join.
package fleet.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.waitForNotNull

/** How a workspace admits remote peers; [WaitingList]: they wait until the host lets them in. */
enum class AuthorizerSpec { WaitingList }

class WorkspacePublishingDataEntity : Entity() {
  companion object : EntityType<WorkspacePublishingDataEntity>(WorkspacePublishingDataEntity::class.java, ::WorkspacePublishingDataEntity) {
    val AddressAttr = attr<String>("address")
    val ThumbprintAttr = attr<String>("thumbprint")
    val AuthorizersAttr = attr<List<AuthorizerSpec>>("authorizers")
  }
}

suspend fun waitForWorkspacePublishingData(): WorkspacePublishingDataEntity = waitForNotNull { WorkspacePublishingDataEntity.singleOrNull() }
