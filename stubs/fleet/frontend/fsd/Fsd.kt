// Stand-in for fleet.frontend.fsd: the frontend's watch of the local settings file.
package fleet.frontend.fsd

import com.jetbrains.rhizomedb.*
import fleet.common.settings.*
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.*

class LocalSettingsWatchEntity : Entity() {
  companion object : EntityType<LocalSettingsWatchEntity>(LocalSettingsWatchEntity::class.java, ::LocalSettingsWatchEntity) {
    val PathAttr = attr<Path>("path")
  }
}

/** Records that the local settings file (a JSON object, named by the `fleet.local.settings` property) is watched, and makes its values the local settings. */
fun ChangeScope.watchLocalSettings() {
  val path = Path.of(System.getProperty("fleet.local.settings") ?: return)
  new(LocalSettingsWatchEntity) { it[LocalSettingsWatchEntity.PathAttr] = path }
  if (!Files.exists(path)) return
  updateSettingsForFileAddress(SettingsFileLocation.Local, runCatching {
    ParsingResult.Success(Json.parseToJsonElement(Files.readString(path)).jsonObject)
  }.getOrElse { ParsingResult.Failure(it.toString()) })
}
