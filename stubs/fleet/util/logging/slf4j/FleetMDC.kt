// Stand-in for fleet's MDC helper: the ship and workspace ids as an slf4j MDC coroutine context.
package fleet.util.logging.slf4j

import kotlinx.coroutines.slf4j.MDCContext
import org.slf4j.MDC

object FleetMDC {
  fun forWorkspace(shipId: String, workspaceId: String): MDCContext = with("shipId" to shipId, "workspaceId" to workspaceId)
  fun forFrontend(shipId: String, workspaceId: String): MDCContext = with("shipId" to shipId, "frontendWorkspaceId" to workspaceId)

  private fun with(vararg values: Pair<String, String>): MDCContext =
    MDCContext((MDC.getCopyOfContextMap() ?: emptyMap()) + values)
}
