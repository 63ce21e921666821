// Stand-in for fleet.themes: the ids of the default themes.
package fleet.themes

const val THEME_DEFAULT_DARK = "default_dark"
const val THEME_DEFAULT_LIGHT = "default_light"

/** The themes used when the user picked none: one for a dark, one for a light system look. */
data class DefaultTheme(val dark: String, val light: String)
