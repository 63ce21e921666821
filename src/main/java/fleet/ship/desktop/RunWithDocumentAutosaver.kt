/*
 * Places withDocumentAutosaver between the window manager loop and the supervisor layer. Because
 * its block encloses runUnderSupervisor, body and runFrontendShip both run inside it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * job is the window manager loop job from runStartupScope, and the result of this function is the
 * result of withDocumentAutosaver.
 */
internal suspend fun CoroutineScope.runWithDocumentAutosaver(
  job: Job,
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) = withDocumentAutosaver {
  // The remaining arguments are passed on unchanged, and runUnderSupervisor adds the supervision
  // job as commandsScope.
  runUnderSupervisor(
    body = body,
    runningState = runningState,
    renderLoop = renderLoop,
    windowManager = windowManager,
    testDataRegistry = testDataRegistry,
    testTreeStateFlow = testTreeStateFlow,
  )
}
