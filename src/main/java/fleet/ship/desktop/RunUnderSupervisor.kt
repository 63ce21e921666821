package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.withSupervisor
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Runs body inside withSupervisor, forwarding the supervision job to runFrontendShip. This is the
 * innermost layer of the startup chain, so everything outside it is already set up when body
 * starts.
 */
internal suspend fun CoroutineScope.runUnderSupervisor(
  body: suspend CoroutineScope.(Ship) -> Unit,
  runningState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) = withSupervisor { supervisionJob ->
  runFrontendShip(
    body = body,
    runningState = runningState,
    renderLoop = renderLoop,
    windowManager = windowManager,
    testDataRegistry = testDataRegistry,
    testTreeStateFlow = testTreeStateFlow,
    commandsScope = supervisionJob
  )
}
