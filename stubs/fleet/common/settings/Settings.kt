// Stand-in for fleet.common.settings: settings as entities, one per settings location; local values win over defaults.
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Where settings come from, in order of precedence. */
enum class SettingsFileLocation { Local, Defaults }

sealed interface ParsingResult {
  data class Success(val settings: Map<String, JsonElement>) : ParsingResult
  data class Failure(val message: String) : ParsingResult
}

class SettingsEntity : Entity() {
  val location by LocationAttr
  val settings by SettingsAttr

  companion object : EntityType<SettingsEntity>(SettingsEntity::class.java, ::SettingsEntity) {
    val LocationAttr = attr<SettingsFileLocation>("location")
    val SettingsAttr = attr<Map<String, JsonElement>>("settings")
  }
}

private fun ChangeScope.put(location: SettingsFileLocation, values: (Map<String, JsonElement>) -> Map<String, JsonElement>) {
  val entity = SettingsEntity.all().firstOrNull { it.location == location }
    ?: new(SettingsEntity) { it[SettingsEntity.LocationAttr] = location; it[SettingsEntity.SettingsAttr] = emptyMap() }
  set(entity, SettingsEntity.SettingsAttr, values(entity.settings))
}

/** Replaces the settings of [location] with what its file parsed to; a failed parse keeps the previous ones. */
fun ChangeScope.updateSettingsForFileAddress(location: SettingsFileLocation, result: ParsingResult) {
  if (result is ParsingResult.Success) put(location) { result.settings }
}

/** Adds default values, given as Kotlin values (booleans, numbers, strings, lists, maps). */
fun ChangeScope.settingDefaults(defaults: Map<String, Any?>) {
  put(SettingsFileLocation.Defaults) { it + defaults.mapValues { (_, v) -> json(v) } }
}

private fun json(value: Any?): JsonElement = when (value) {
  null -> JsonNull
  is JsonElement -> value
  is Boolean -> JsonPrimitive(value)
  is Number -> JsonPrimitive(value)
  is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to json(v) })
  is Iterable<*> -> JsonArray(value.map(::json))
  else -> JsonPrimitive(value.toString())
}

/** The value of setting [key] in the current kernel: the most local location that has it. */
fun setting(key: String): JsonElement? =
  SettingsFileLocation.entries.firstNotNullOfOrNull { loc -> SettingsEntity.all().firstOrNull { it.location == loc }?.settings?.get(key) }
