// Stand-in for the frontend's themes: the default theme entity, the built-in themes and the startup theme loader.
package fleet.frontend.theme

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.kernel.change
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import noria.model.Theme

class DefaultThemeEntity : Entity() {
  val defaultTheme by defaultThemeAttr

  companion object : EntityType<DefaultThemeEntity>(DefaultThemeEntity::class.java, ::DefaultThemeEntity) {
    val defaultThemeAttr = attr<DefaultTheme>("defaultTheme")
  }
}

/** A theme the kernel knows by id. */
internal class ThemeEntity : Entity() {
  val theme by themeAttr

  companion object : EntityType<ThemeEntity>(ThemeEntity::class.java, ::ThemeEntity) {
    val themeAttr = attr<Theme>("theme")
  }
}

internal fun registeredTheme(id: String): Theme? = ThemeEntity.all().firstOrNull { it.theme.id == id }?.theme

/** The folder of the user's theme files (`<id>.json`): the `fleet.themes.dir` property, else ~/.config/themes. */
fun editableThemesDirPath(): Path =
  System.getProperty("fleet.themes.dir")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".config", "themes")

/** Records the built-in default themes (plain: no colors of their own) in the kernel, once. */
suspend fun registerDefaultTheme() {
  change {
    listOf(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT).filter { registeredTheme(it) == null }.forEach { id ->
      new(ThemeEntity) { it[ThemeEntity.themeAttr] = Theme(id, emptyMap()) }
    }
  }
}

/**
 * The theme to start with: the id stored under "theme" in [local], else the one picked in [selectedThemeState], else
 * the default dark one; read from `<id>.json` in [editableThemesPath] (its "colors" object, or the top-level strings)
 * when that exists, else the plain built-in theme of that id.
 */
fun loadStartupNoriaTheme(local: LocalStorage, editableThemesPath: Path, selectedThemeState: SelectedThemeState, defaultTheme: DefaultTheme): Theme {
  val id = local["theme"] ?: selectedThemeState.themeId.value ?: defaultTheme.dark
  val file = editableThemesPath.resolve("$id.json")
  if (!file.exists()) return Theme(id, emptyMap())
  val json = Json.parseToJsonElement(file.readText()).jsonObject
  val colors = (json["colors"] as? JsonObject ?: json).mapNotNull { (name, value) ->
    (value as? JsonPrimitive)?.takeIf { it.isString }?.let { name to it.content }
  }
  return Theme(id, colors.toMap())
}
