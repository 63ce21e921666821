/*
 * Launches frontend plugin loading as its own coroutine and continues the startup chain through
 * startupBarrierJob while that loading may still be running.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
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

internal suspend fun CoroutineScope.workersScope(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  persistShip: Boolean,
  windowManager: WindowManager,
  body: suspend CoroutineScope.(Ship) -> Unit,
  renderLoop: RenderLoop,
  testDataRegistry: ConcurrentHashMap<Long, WindowTestData>,
  testTreeStateFlow: MutableStateFlow<TestTree>,
) {
  // launch does not suspend, so the job handed to use may still be loading plugins when the block
  // below starts.
  launch {
    // pluginsMode and provideMarketplaceRepository are used only here; the other eight parameters
    // go on to startupBarrierJob.
    loadFrontendPlugins(pluginsMode, provideMarketplaceRepository)
  }.use {
    // Startup proceeds without waiting for loadFrontendPlugins.
    startupBarrierJob(withLayoutRecovery, performUntilStartupBarrierIsReleasedActivity, persistShip, windowManager, body, renderLoop, testDataRegistry, testTreeStateFlow)
  }
}
