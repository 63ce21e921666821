// Stand-in for the dock's usage-statistics connectors: the kinds of FUS API, the dock's sending and data keys, and dock events.
package fleet.dock.connectors.fus

import fleet.dock.connectors.ContextKey
import fleet.reporting.fus.api.EventData
import fleet.reporting.fus.api.EventId
import fleet.reporting.fus.api.EventLogger
import fleet.reporting.fus.api.FusApi
import fleet.util.UID

enum class FusApiKind {
  Main, Ai;

  val contextKey = ContextKey<FusApi>("fusApi.$name")
}

/** The dock's FUS sending: gets every accepted event. */
val fusSendMachineryContextKey = ContextKey<(EventData) -> Unit>("fusSendMachinery")

/** The dock's FUS data provider: fields added to every event. */
val fusDataProviderContextKey = ContextKey<() -> Map<String, String>>("fusDataProvider")

fun logDock(event: EventId, eventLogger: EventLogger, workspaceUid: UID, millis: Long, name: String) =
  eventLogger.log(event, mapOf("workspaceUid" to workspaceUid.id, "durationMs" to millis, "name" to name))
