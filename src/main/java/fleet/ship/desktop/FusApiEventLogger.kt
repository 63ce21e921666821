/*
 * Builds a callback that reports a freeze event, with its duration in milliseconds and a name, to
 * the workspace's FUS event logger.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.dock.connectors.fus.logDock
import fleet.reporting.fus.api.FusApi
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

fun fusApiEventLogger(spannedScope: CoroutineScope, fusApi: FusApi, workspaceId: WorkspaceId): (CoroutineContext, Long, String) -> Unit =
  { _, millis, name ->
    spannedScope.runCatching {
      logDock(FreezeReports.freezeEvent,
              fusApi.eventLogger,
              workspaceId.uid,
              millis,
              name)
    }.onFailure {
      // A logging failure is caught here and written to the frontend log instead of being thrown
      // to the callback's caller.
      Frontend.logger.error(it)
    }
  }
