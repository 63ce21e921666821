// Stand-in for the frontend UI's usage statistics local.
package fleet.frontend.ui.fus

import androidx.compose.runtime.compositionLocalOf
import fleet.reporting.fus.api.FusApi

val localFusApiNoria = compositionLocalOf<FusApi?> { null }
