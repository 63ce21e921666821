// Stand-in for the noria UI runtime: a headless composition that holds the composition locals in force.
package noria

import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.ProvidedValue

/** One composition pass: the values provided around the content being composed. */
class NoriaContext {
  private val provided = ArrayList<ProvidedValue<*>>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(local: CompositionLocal<T>): T {
    val found = provided.lastOrNull { it.compositionLocal == local } ?: return local.defaultValue()
    return found.value as T
  }

  internal fun providing(values: List<ProvidedValue<*>>, content: () -> Unit) {
    provided.addAll(values)
    try {
      content()
    }
    finally {
      provided.subList(provided.size - values.size, provided.size).clear()
    }
  }
}
