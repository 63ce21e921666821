package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.ui.root.WindowTestData

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

/**
 * Innermost layer of the startup chain; every argument after withLayoutRecovery is passed through
 * unchanged to runStartupBarrier.
 */
internal suspend fun CoroutineScope.layoutRecoveryJob(
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // without a layout recovery wrapper the block simply runs in its own coroutineScope
  val wrapper: suspend (suspend CoroutineScope.() -> Unit) -> Unit = withLayoutRecovery ?: ::coroutineScope
  // With the coroutineScope fallback, this call returns only after runStartupBarrier and every
  // coroutine it launched have completed.
  wrapper {
    runStartupBarrier(performUntilStartupBarrierIsReleasedActivity, persistShip, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow)
  }
}
