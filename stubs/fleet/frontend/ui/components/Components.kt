// Stand-in for the frontend UI components: composing with MDC values set for logging.
package fleet.frontend.ui.components

import noria.NoriaContext
import org.slf4j.MDC

context(c: NoriaContext)
fun withMdc(mdc: Map<String, String>, content: NoriaContext.() -> Unit) {
  val previous = MDC.getCopyOfContextMap()
  mdc.forEach { (key, value) -> MDC.put(key, value) }
  try {
    c.content()
  }
  finally {
    if (previous == null) MDC.clear() else MDC.setContextMap(previous)
  }
}
