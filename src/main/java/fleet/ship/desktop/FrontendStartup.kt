package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.frontend.FrontendEntity
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.waitFor
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import noria.ui.core.TestTree

/** The frontend's startup: whether its startup activity released the barrier, and the ship picked as the shared desktop one. */
internal class StartupContext : Entity() {
  val released by ReleasedAttr
  val pickedShip by PickedShipAttr

  /** Picks this frontend's ship as the desktop ship shared by default; with [waitForBarrier], only once the barrier is released. */
  suspend fun pickDefaultSharedDesktopShip(waitForBarrier: Boolean): ShipId {
    // Without the barrier the ship is picked at once, even before the startup activity has run.
    if (waitForBarrier) waitFor { released == true }
    // Exactly one FrontendEntity must exist, or single throws.
    val shipId = FrontendEntity.single().shipId
    change { set(this@StartupContext, PickedShipAttr, shipId) }
    return shipId
  }

  companion object : EntityType<StartupContext>(StartupContext::class.java, ::StartupContext) {
    val ReleasedAttr = attr<Boolean?>("released")
    val PickedShipAttr = attr<ShipId?>("pickedShip")

    /**
     * Get-or-create runs inside one change, so get and startupActivityReleaseChange can run in
     * either order and still share one context.
     */
    suspend fun get(): StartupContext = change { singleOrNull() ?: new(StartupContext) }
  }
}

/** Releases the startup barrier: what waits on it goes on. */
internal val startupActivityReleaseChange: ChangeScope.() -> Unit = {
  set(StartupContext.singleOrNull() ?: new(StartupContext), StartupContext.ReleasedAttr, true)
}

/** Runs [body] with the ship's running state, which follows every change of the kernel. */
internal fun runningStateBlock(
  body: suspend CoroutineScope.(StateFlow<ShipState>) -> Unit,
  persistShip: Boolean,
): suspend CoroutineScope.(CoroutineScope) -> Unit = { stateScope ->
  val state = MutableStateFlow(runningState(persistShip))
  stateScope.launch {
    // The state is recomputed on every DB version. The StateFlow emits only when the new state
    // differs from the last one.
    transactor().db.version.collect { state.value = runningState(persistShip) }
  }.use {
    body(state)
  }
}

/** Keeps [testTree] equal to the windows' test data in [testDataRegistry], looked at every frame. */
internal suspend fun testTreeUpdater(testDataRegistry: Map<Long, WindowTestData>, testTree: MutableStateFlow<TestTree>) {
  while (true) {
    // toMap takes a snapshot, so later registry changes show only on the next frame.
    testTree.value = TestTree(windowMap = testDataRegistry.toMap())
    // 16 ms gives about 60 updates a second. The loop ends only by cancellation.
    delay(16)
  }
}
