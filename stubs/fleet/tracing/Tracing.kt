// Stand-in for fleet.tracing: spans are named coroutine scopes and blocks, with their time logged at trace level.
package fleet.tracing

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private val tracer = LoggerFactory.getLogger("fleet.tracing")

inline fun <T> span(name: String, block: () -> T): T {
  val started = System.nanoTime()
  try {
    return block()
  }
  finally {
    traced(name, started)
  }
}

fun traced(name: String, started: Long) = tracer.trace("span '{}' took {} µs", name, (System.nanoTime() - started) / 1000)

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T = span(name) {
  withContext(CoroutineName(name), body)
}
