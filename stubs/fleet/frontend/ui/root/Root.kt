// Stand-in for the frontend's root composable: one window per window entity, under the theme in force.
package fleet.frontend.ui.root

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp
import fleet.dock.api.SelectedThemeState
import fleet.frontend.layout.WindowEntity
import fleet.frontend.theme.registeredTheme
import fleet.themes.DefaultTheme
import fleet.util.AtomicRef
import java.util.concurrent.ConcurrentHashMap
import noria.NoriaContext
import noria.model.Theme

/** What tests see of an open window: its id, the id of its theme and the files its views show. */
data class WindowTestData(val windowId: Long, val themeId: String?, val filePaths: List<String>)

/** Where windows record their test data, by window id; unprovided, records go to a throwaway map. */
val localTestDataRegistry = compositionLocalOf { ConcurrentHashMap<Long, WindowTestData>() }
val localWindowHeaderHeight = compositionLocalOf { 0.dp }
val localWindowIdToReuse = compositionLocalOf { AtomicRef<Long?>(null) }
val localSelectedThemeState = compositionLocalOf<SelectedThemeState?> { null }
internal val localTheme = compositionLocalOf<Theme?> { null }

/**
 * Composes [content] for every window entity of the bound kernel. The theme is [theme] until the user picks another:
 * then the registered theme of that id, else the registered default dark theme.
 */
context(c: NoriaContext)
fun root(theme: Theme, defaultTheme: DefaultTheme, content: NoriaContext.(WindowEntity) -> Unit) {
  val picked = c[localSelectedThemeState]?.themeId?.value
  val current = if (picked == null || picked == theme.id) theme else registeredTheme(picked) ?: registeredTheme(defaultTheme.dark) ?: theme
  val windows = WindowEntity.all()
  c[localTestDataRegistry].keys.retainAll(windows.mapNotNull { it.id }.toSet())
  CompositionLocalProvider(localTheme provides current) {
    windows.forEach { content(it) }
  }
}
