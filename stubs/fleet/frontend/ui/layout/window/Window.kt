// Stand-in for the frontend's window composable: headless, a window only reports what it shows.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.compositionLocalOf
import fleet.dock.connectors.Skeleton
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.fileAddress
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.frontend.ui.root.localTheme
import noria.NoriaContext

val localSkeleton = compositionLocalOf<Skeleton?> { null }

/** Once the window system has opened [window], records its test data (theme, files of its views) in the registry. */
context(c: NoriaContext)
fun window(window: WindowEntity) {
  val id = window.id ?: return
  val files = ViewEntity.all().filter { it.tab?.tabGroup?.window == window }.mapNotNull { it.fileAddress?.path?.toString() }
  c[localTestDataRegistry][id] = WindowTestData(id, c[localTheme]?.id, files)
}
