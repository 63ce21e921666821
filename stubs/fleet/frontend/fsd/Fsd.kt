// Stand-in for fleet.frontend.fsd: the frontend's watch of the local settings file.
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.updateSettingsForFileAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class LocalSettingsWatchEntity : Entity() {
  val path by PathAttr

  companion object : EntityType<LocalSettingsWatchEntity>(LocalSettingsWatchEntity::class.java, ::LocalSettingsWatchEntity) {
    val PathAttr = attr<Path>("path")
  }
}

/** Records that the local settings file (a JSON object, named by the `fleet.local.settings` property) is watched, and makes its values the local settings. */
fun ChangeScope.watchLocalSettings() {
  val path = Path.of(System.getProperty("fleet.local.settings") ?: return)
  new(LocalSettingsWatchEntity) { it[LocalSettingsWatchEntity.PathAttr] = path }
  if (!Files.exists(path)) return
  val result = runCatching {
    ParsingResult.Success(Json.parseToJsonElement(Files.readString(path)).jsonObject)
  }.getOrElse { ParsingResult.Failure(it.toString()) }
  updateSettingsForFileAddress(SettingsFileLocation.Local, result)
}
