// Stand-in for the usage-statistics (FUS) API: events are checked against validation rules and kept in memory instead of being sent.
package fleet.reporting.fus.api

import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

data class EventId(val group: String, val id: String)

data class EventData(val event: EventId, val fields: Map<String, Any?>)

/** Gives the rule of an event group: events the rule refuses are dropped. */
typealias ValidationRuleProducer = (eventGroup: String) -> (EventData) -> Boolean

class EventLogger(
  private val rules: ValidationRuleProducer,
  private val commonFields: () -> Map<String, Any?>,
  private val send: (EventData) -> Unit,
) {
  /** The events accepted so far, oldest first. */
  val logged = CopyOnWriteArrayList<EventData>()

  fun log(event: EventId, fields: Map<String, Any?>) {
    val data = EventData(event, commonFields() + fields)
    if (!rules(event.group)(data)) return
    logged.add(data)
    logger.debug("FUS event {}", data)
    send(data)
  }

  private companion object {
    val logger = LoggerFactory.getLogger(EventLogger::class.java)
  }
}

class FusApi(val eventLogger: EventLogger)
