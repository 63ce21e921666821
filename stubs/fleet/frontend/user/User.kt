// Stand-in for fleet.frontend.user: the current user and the workspace's host user, named from the settings.
package fleet.frontend.user

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.UserId
import fleet.common.settings.setting
import fleet.frontend.ApplicationEntity
import fleet.kernel.change
import fleet.kernel.transactor
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CurrentUserEntity : Entity() {
  val userId by UserIdAttr
  val name by NameAttr

  companion object : EntityType<CurrentUserEntity>(CurrentUserEntity::class.java, ::CurrentUserEntity) {
    val UserIdAttr = attr<UserId>("userId")
    val NameAttr = attr<String>("name")
  }
}

class HostUserEntity : Entity() {
  val userId by UserIdAttr

  companion object : EntityType<HostUserEntity>(HostUserEntity::class.java, ::HostUserEntity) {
    val UserIdAttr = attr<UserId>("userId")
  }
}

/** Makes the current user, or else the application's host, the host user. */
fun ChangeScope.initHostUser(): HostUserEntity = new(HostUserEntity) {
  it[HostUserEntity.UserIdAttr] = CurrentUserEntity.singleOrNull()?.userId ?: UserId(ApplicationEntity.single().hostId.uid)
}

fun currentUserIsHost(): Boolean {
  val user = CurrentUserEntity.singleOrNull() ?: return false
  return HostUserEntity.all().any { it.userId == user.userId }
}

/** The `user.name` setting, else the OS user's name. */
fun userNameFromSettingsOrDefault(): String =
  setting("user.name")?.jsonPrimitive?.contentOrNull ?: System.getProperty("user.name")

/** Keeps the name of user [userId] equal to [userNameFromSettingsOrDefault], until cancelled. */
suspend fun updateUserEntityFromSettings(userId: UserId) {
  transactor().db.version.collect {
    val name = userNameFromSettingsOrDefault()
    val user = CurrentUserEntity.all().firstOrNull { it.userId == userId }
    if (user != null && user.name != name) change { set(user, CurrentUserEntity.NameAttr, name) }
  }
}
