/*
 * Checks usage reporting of a local ship. The main and AI FUS APIs on the coroutine context are
 * written into the kernel as entities. A change that runs past the transactor's slow-change
 * threshold appears in the dock's events as a freeze. An event logger whose sending fails must not
 * throw.
 */
package fleet.ship.desktop

import fleet.api.WorkspaceId
import fleet.common.FusApiEntity
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.runner.Dock
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.reporting.fus.api.EventLogger
import fleet.reporting.fus.api.FusApi
import fleet.util.UID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FusTest {
  @Test
  fun `a slow change of a running frontend is reported as a freeze`() {
    val dock = Dock()
    runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), dock) {
      val fusApi = coroutineContext[FusApiKind.Main.contextKey]!!.value
      assertEquals(fusApi, WorkspaceImpl.single()[WorkspaceImpl.FusApiKey])
      val aiFusApi = coroutineContext[FusApiKind.Ai.contextKey]!!.value
      change { fusApiEntitiesChange(fusApi, WorkspaceImpl.single()[WorkspaceImpl.WorkspaceId], aiFusApi)(this) }
      assertEquals(setOf(FusApiKind.Main, FusApiKind.Ai), FusApiEntity.all().map { it[FusApiEntity.KindAttr] }.toSet())
      val threshold = transactor().slowChangeThresholdMillis
      // Sleeping inside the change keeps it running 50 ms past the threshold, so it counts as
      // slow; its report is read from dock.fusEvents after runShip returns.
      change { Thread.sleep(threshold + 50) }
    }
    val freeze = dock.fusEvents.single { it.event == FreezeReports.freezeEvent }
    assert((freeze.fields["durationMs"] as Long) > 500)
  }

  @Test
  fun `a failing event logger is logged, not thrown`() {
    val failing = FusApi(EventLogger({ { true } }, { emptyMap() }, { error("sending failed") }))
    // The test passes only if calling the built logger returns normally, even though its sender
    // always throws.
    fusApiEventLogger(CoroutineScope(Job()), failing, WorkspaceId(UID.random()))(Job(), 1000, "change")
  }
}
