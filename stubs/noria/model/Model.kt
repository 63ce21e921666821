// Stand-in for the noria theme model: a loaded theme.
package noria.model

/** [colors]: color name to its value as written in the theme file (e.g. "#1e1f22"). */
data class Theme(val id: String, val colors: Map<String, String>)
