// Stand-in for fleet.util.logging: a Kotlin face over slf4j.
package fleet.util.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KLogger(val slf4j: Logger) {
  fun debug(message: String) = slf4j.debug(message)
  fun info(message: String) = slf4j.info(message)
  inline fun trace(message: () -> String) {
    if (slf4j.isTraceEnabled) slf4j.trace(message())
  }
  inline fun debug(message: () -> String) {
    if (slf4j.isDebugEnabled) slf4j.debug(message())
  }
  inline fun info(message: () -> String) {
    if (slf4j.isInfoEnabled) slf4j.info(message())
  }
  fun error(t: Throwable, message: String? = null) = slf4j.error(message ?: t.message ?: t.toString(), t)
}

object KLoggers {
  inline fun <reified T> logger(): KLogger = KLogger(LoggerFactory.getLogger(T::class.java))
}

inline fun <reified T> logger(): KLogger = KLoggers.logger<T>()
