/*
 * Wraps the startup chain in withRunningState, keyed by persistShip, and passes the
 * StateFlow<ShipState> it yields to runStartupScope along with the window manager, render loop and
 * test-data arguments.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * The result of this function is the result of withRunningState; runningState flows down through
 * every deeper layer to runFrontendShip.
 */
internal suspend fun CoroutineScope.runPersistedStartup(
  job: Job,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) = withRunningState(persistShip) { runningState ->
  runStartupScope(
    runningState = runningState,
    windowManager = windowManager,
    body = body,
    renderLoop = renderLoop,
    testDataRegistry = testDataRegistry,
    testTreeStateFlow = testTreeStateFlow,
  )
}
