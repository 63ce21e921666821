// Stand-in for fleet.common.settings: settings as entities, one per location; local values win over defaults.
package fleet.common.settings

import com.jetbrains.rhizomedb.*
import kotlinx.serialization.json.*

/** Where settings come from, in order of precedence. */
enum class SettingsFileLocation { Local, Defaults }

sealed interface ParsingResult {
  data class Success(val settings: Map<String, JsonElement>) : ParsingResult
  data class Failure(val message: String) : ParsingResult
}

class SettingsEntity : Entity() {
  companion object : EntityType<SettingsEntity>(SettingsEntity::class.java, ::SettingsEntity) {
    val LocationAttr = attr<SettingsFileLocation>("location")
    val SettingsAttr = attr<Map<String, JsonElement>>("settings")
  }
}

private fun of(location: SettingsFileLocation) = SettingsEntity.all().firstOrNull { it[SettingsEntity.LocationAttr] == location }

private fun ChangeScope.put(location: SettingsFileLocation, f: (Map<String, JsonElement>) -> Map<String, JsonElement>) {
  val e = of(location) ?: new(SettingsEntity) { it[SettingsEntity.LocationAttr] = location; it[SettingsEntity.SettingsAttr] = emptyMap() }
  set(e, SettingsEntity.SettingsAttr, f(e[SettingsEntity.SettingsAttr]))
}

/** A successful parse of the file at [location] replaces its settings; a failed one keeps them. */
fun ChangeScope.updateSettingsForFileAddress(location: SettingsFileLocation, result: ParsingResult) {
  if (result is ParsingResult.Success) put(location) { result.settings }
}

/** Adds defaults given as Kotlin values (booleans, numbers, strings, lists). */
fun ChangeScope.settingDefaults(defaults: Map<String, Any?>) = put(SettingsFileLocation.Defaults) { it + defaults.mapValues { (_, v) -> json(v) } }

private fun json(v: Any?): JsonElement = when (v) {
  null -> JsonNull
  is JsonElement -> v
  is Boolean -> JsonPrimitive(v)
  is Number -> JsonPrimitive(v)
  is Iterable<*> -> JsonArray(v.map(::json))
  else -> JsonPrimitive(v.toString())
}

/** Setting [key] in the current kernel, from the first location that has it. */
fun setting(key: String): JsonElement? = SettingsFileLocation.entries.firstNotNullOfOrNull { of(it)?.get(SettingsEntity.SettingsAttr)?.get(key) }
