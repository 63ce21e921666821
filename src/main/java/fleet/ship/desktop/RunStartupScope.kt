/*
 * Starts the window manager loop as a child coroutine, then runs the rest of startup inside the
 * block that holds that loop's job. The rest of startup is the document autosaver layer and
 * everything beneath it.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.use
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * runningState is the flow supplied by withRunningState in runPersistedStartup.
 */
internal suspend fun CoroutineScope.runStartupScope(
  runningState: StateFlow<ShipState>,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // windowManagerLoop returns the block to launch. use ties that job to the block, and the job is
  // then handed to runWithDocumentAutosaver.
  launch(block = windowManagerLoop(windowManager)).use { job ->
    runWithDocumentAutosaver(
      job = job,
      body = body,
      runningState = runningState,
      renderLoop = renderLoop,
      windowManager = windowManager,
      testDataRegistry = testDataRegistry,
      testTreeStateFlow = testTreeStateFlow,
    )
  }
}
