// Stand-in for the compose runtime's composition locals: values provided to the content composed inside a provider.
package androidx.compose.runtime

import noria.NoriaContext

/** A value the composition hands down; read as the innermost provided value, else [defaultValue]. */
class CompositionLocal<T>(internal val defaultValue: () -> T) {
  infix fun provides(value: T): ProvidedValue<T> = ProvidedValue(this, value)
}

fun <T> compositionLocalOf(defaultValue: () -> T): CompositionLocal<T> = CompositionLocal(defaultValue)

class ProvidedValue<T>(val compositionLocal: CompositionLocal<T>, val value: T)

context(c: NoriaContext)
fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: NoriaContext.() -> Unit) =
  c.providing(values.asList()) { c.content() }
