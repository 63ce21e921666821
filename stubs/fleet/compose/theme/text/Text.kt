// Stand-in for the compose theme's text support: font files and the text matching used by search fields.
package fleet.compose.theme.text

import androidx.compose.runtime.compositionLocalOf
import java.nio.file.Path

data class FontResources(val fontPaths: List<Path>)

enum class CaseSensitivity { None, FirstLetter, All }

fun interface Matcher {
  fun matches(text: String): Boolean
}

fun interface TextMatching {
  fun matcher(pattern: String, caseSensitivity: CaseSensitivity): Matcher
}

val localTextMatching = compositionLocalOf<TextMatching?> { null }
