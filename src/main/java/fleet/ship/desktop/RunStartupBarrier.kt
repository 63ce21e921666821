package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData
import fleet.util.async.use
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Outermost startup step. The activity runs alongside the whole startup chain instead of blocking
 * it, and the rest of the chain runs inside it.
 */
internal suspend fun CoroutineScope.runStartupBarrier(
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // The activity is launched as its own child, so persisted startup proceeds at once. Its job is
  // tied to the block by use; an activity that takes long is released after the delay.
  launch {
    launch { releaseStartupBarrierAfterDelay() }.use { runStartupActivityThenRelease(performUntilStartupBarrierIsReleasedActivity) }
  }.use { job ->
    runPersistedStartup(
      job = job,
      persistShip = persistShip,
      windowManager = windowManager,
      body = body,
      renderLoop = renderLoop,
      testDataRegistry = testDataRegistry,
      testTreeStateFlow = testTreeStateFlow,
    )
  }
}
