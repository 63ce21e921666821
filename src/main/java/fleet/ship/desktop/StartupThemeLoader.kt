/*
 * Supplies the startup theme as a no-argument function: each call reads the global local storage
 * from the spanned scope's context and passes it, with the stored path, state and default, to
 * loadStartupNoriaTheme.
 */
package fleet.ship.desktop

import fleet.dock.api.LocalStorage
import fleet.dock.api.SelectedThemeState
import fleet.frontend.theme.loadStartupNoriaTheme
import fleet.themes.DefaultTheme
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import noria.model.Theme

internal class StartupThemeLoader(
  private val spannedScope: CoroutineScope,
  private val editableThemesPath: Path,
  private val selectedThemeState: SelectedThemeState,
  private val defaultTheme: DefaultTheme,
) : () -> Theme {
  /**
   * Throws if the scope's context has no LocalStorage element, because of the non-null assertion.
   */
  override fun invoke(): Theme = loadStartupNoriaTheme(
    local = spannedScope.coroutineContext[LocalStorage]!!.global,
    editableThemesPath = editableThemesPath,
    selectedThemeState = selectedThemeState,
    defaultTheme = defaultTheme,
  )
}
