// Stand-in for the frontend UI plugin: its key, the quit handler and the adapter from name matching to text matching.
package fleet.frontend.ui

import com.intellij.psi.codeStyle.NameUtil
import fleet.compose.theme.text.Matcher
import fleet.dock.api.DockExit
import fleet.kernel.plugins.PluginKey

object FrontendUiPlugin : PluginKey("frontend.ui")

/** What the UI does when the user asks to quit: the dock exits with status 0. */
class QuitHandler(private val dockExit: DockExit) {
  fun quit() = dockExit.quit(0)
}

fun NameUtil.Matcher.toMatcher(): Matcher = Matcher { matches(it) }
