// Stand-in for the frontend's composition locals: the plugin scope the UI is composed in.
package fleet.frontend

import androidx.compose.runtime.compositionLocalOf
import fleet.kernel.plugins.PluginScope

val localPluginScope = compositionLocalOf<PluginScope?> { null }
