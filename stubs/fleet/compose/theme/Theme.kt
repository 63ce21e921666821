// Stand-in for the compose theme's composition locals: fonts, resources, analytics and the preferred rendering API.
package fleet.compose.theme

import androidx.compose.runtime.compositionLocalOf
import fleet.compose.theme.text.FontResources
import fleet.frontend.fus.FleetWorkspaceAnalytics
import frontend.icons.FrontendResourceReader

val localFontResources = compositionLocalOf { FontResources(emptyList()) }
val localResourceReader = compositionLocalOf { FrontendResourceReader() }
val localAnalytics = compositionLocalOf<FleetWorkspaceAnalytics?> { null }
val localPreferredRenderingApi = compositionLocalOf<String?> { null }
