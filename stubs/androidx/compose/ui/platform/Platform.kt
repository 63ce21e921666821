// Stand-in for the compose UI platform locals: the file manager (file chooser) the UI uses.
package androidx.compose.ui.platform

import androidx.compose.runtime.compositionLocalOf
import noria.windowManagement.api.FileManager

val LocalFileManager = compositionLocalOf { FileManager() }
