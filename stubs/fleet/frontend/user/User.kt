// Stand-in for fleet.frontend.user: the current user and the host user, named from the settings.
package fleet.frontend.user

import com.jetbrains.rhizomedb.*
import fleet.api.UserId
import fleet.common.settings.setting
import fleet.frontend.ApplicationEntity
import fleet.kernel.change
import fleet.kernel.transactor
import kotlinx.serialization.json.*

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

/** Makes the current user, else the application's host, the host user. */
fun ChangeScope.initHostUser() = new(HostUserEntity) {
  it[HostUserEntity.UserIdAttr] = CurrentUserEntity.singleOrNull()?.userId ?: UserId(ApplicationEntity.single().hostId.uid)
}

fun currentUserIsHost(): Boolean = CurrentUserEntity.singleOrNull()?.let { u -> HostUserEntity.all().any { it.userId == u.userId } } == true

/** The `user.name` setting, else the OS user's name. */
fun userNameFromSettingsOrDefault(): String = setting("user.name")?.jsonPrimitive?.contentOrNull ?: System.getProperty("user.name")

/** Keeps the name of user [userId] that of the settings, until cancelled. */
suspend fun updateUserEntityFromSettings(userId: UserId): Nothing = transactor().db.version.collect {
  val name = userNameFromSettingsOrDefault()
  val user = CurrentUserEntity.all().firstOrNull { it.userId == userId }
  if (user != null && user.name != name) change { set(user, CurrentUserEntity.NameAttr, name) }
}
