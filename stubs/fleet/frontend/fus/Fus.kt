// Stand-in for the frontend's usage statistics: workspace UI events and ship lifecycle events, logged through a FusApi.
package fleet.frontend.fus

import fleet.api.WorkspaceId
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.EventId
import fleet.reporting.fus.api.FusApi
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** The UI's analytics of one workspace, through its FusApi. */
class FleetWorkspaceAnalytics(private val fusApi: FusApi, private val workspaceId: WorkspaceId)

object ShipLifecycleReports {
  /** Logs a start and an end event (with the duration) of a workspace ship around [body] to the main FusApi on the context, if any. */
  suspend fun <T> workspaceLifecycleEvents(workspaceUid: String, isJVMTesting: Boolean, body: suspend CoroutineScope.() -> T): T {
    val logger = coroutineContext[FusApiKind.Main.contextKey]?.value?.eventLogger
    val fields = mapOf("workspaceUid" to workspaceUid, "isJVMTesting" to isJVMTesting)
    logger?.log(EventId("workspace.lifecycle", "started"), fields)
    val started = System.currentTimeMillis()
    try {
      return coroutineScope(body)
    }
    finally {
      logger?.log(EventId("workspace.lifecycle", "ended"), fields + ("durationMs" to System.currentTimeMillis() - started))
    }
  }
}
