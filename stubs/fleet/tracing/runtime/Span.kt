// Stand-in for fleet.tracing.runtime: a finished span as latency reporters get it.
package fleet.tracing.runtime

data class Span(val name: String, val startNanos: Long, val endNanos: Long)
