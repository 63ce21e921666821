// Stand-in for noria's UI latency locals: where finished spans and latency samples go.
package noria.ui.util

import androidx.compose.runtime.compositionLocalOf
import fleet.tracing.runtime.Span
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

fun interface LatencyReporter {
  fun report(spans: List<Span>)
}

data class LatencyStats(val sensorName: String, val value: Double)

val localLatencyReporter = compositionLocalOf { LatencyReporter {} }
val localLatencyStats = compositionLocalOf<Flow<LatencyStats>> { emptyFlow() }
