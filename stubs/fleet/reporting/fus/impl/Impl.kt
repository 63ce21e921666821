// Stand-in for the FUS implementation: makes the FusApi of a kind and puts it on the context.
package fleet.reporting.fus.impl

import fleet.dock.connectors.ContextValue
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.EventData
import fleet.reporting.fus.api.EventLogger
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.api.ValidationRuleProducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** Runs [body] with a new FusApi of [kind] under `kind.contextKey`; its events pass [ruleProducer]'s rules, get [dataProvider]'s fields and go to [sendMachinery]. */
suspend fun <T> withFus(
  sendMachinery: ((EventData) -> Unit)?,
  dataProvider: (() -> Map<String, String>)?,
  kind: FusApiKind,
  ruleProducer: ValidationRuleProducer,
  body: suspend CoroutineScope.(FusApi) -> T,
): T {
  val api = FusApi(EventLogger(ruleProducer, dataProvider ?: { emptyMap() }, sendMachinery ?: {}))
  return withContext(ContextValue(kind.contextKey, api)) { body(api) }
}
