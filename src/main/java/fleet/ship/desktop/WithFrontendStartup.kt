/*
 * Starts the frontend as a suspend function of a scope, with the constructor only storing values
 * and all work happening in invoke. It first builds a test-data registry, then waits for the
 * window manager's registered asset font paths. It then runs withRenderLoopAndFrameClock with a
 * FrontendLocalsProvider built from those paths and the stored configuration. Inside that loop,
 * the body calls startTestTree with the same registry and the ship parameters, and the caller's
 * body is passed last. In test mode, the renderer's provided locals and startTestTree share that
 * one registry object.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.connectors.Skeleton
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.localTestDataRegistry
import fleet.kernel.Transactor
import fleet.preferences.isFleetTestMode
import fleet.reporting.fus.api.FusApi
import fleet.ship.LocalFsd
import fleet.themes.DefaultTheme
import fleet.tracing.runtime.Span
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive
import noria.model.Theme
import noria.ui.loop.withRenderLoopAndFrameClock
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.awaitRegisteredAssetFontPaths

/**
 * Waits for the registered asset fonts and runs the render loop with the frontend renderer.
 * */
internal class WithFrontendStartup(
  private val compositionLocals: Set<ProvidedValue<*>>,
  private val windowManager: WindowManager,
  private val latencyReporter: ((List<Span>) -> Unit)?,
  private val latencyStatsFlow: Flow<Pair<String, Double>>?,
  private val analytics: FleetWorkspaceAnalytics,
  private val preferredRenderingApi: JsonPrimitive?,
  private val fusApi: FusApi,
  private val skeleton: Skeleton,
  private val selectedThemeState: SelectedThemeState,
  private val windowIdToReuse: Long?,
  private val mdc: Map<String, String>,
  private val kernel: Transactor,
  private val theme: Theme,
  private val defaultTheme: DefaultTheme,
  private val localFsd: LocalFsd,
  private val initAppEntities: ChangeScope.() -> Unit,
  private val isRemote: Boolean,
  private val shipParams: Any,
  private val pluginsMode: PluginConfigResolutionMode,
  private val provideMarketplaceRepository: Boolean,
  private val withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)?,
  private val performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit,
  private val persistShip: Boolean,
  private val body: suspend CoroutineScope.(Ship) -> Unit
) : suspend (CoroutineScope) -> Unit {
  /**
   * The font paths are awaited while the provider's arguments are evaluated, so this suspends
   * before the render loop is entered. The scope passed in goes to the renderer provider, not to
   * startTestTree.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // The registry is taken from the last matching provided value, so a later entry in
    // compositionLocals overrides an earlier one; with none provided, a fresh empty map is used
    // and is still handed to startTestTree.
    @Suppress("UNCHECKED_CAST")
    val testDataRegistry = compositionLocals.lastOrNull { it.compositionLocal == localTestDataRegistry }?.value as ConcurrentHashMap<Long, WindowTestData>?
                           ?: ConcurrentHashMap<Long, WindowTestData>()
    // Only in Fleet test mode is the registry exposed as a composition local; otherwise the
    // renderer gets an empty set, while startTestTree still receives the registry either way.
    val localTestDataRegistryProvidedValue = if (isFleetTestMode()) setOf(localTestDataRegistry provides testDataRegistry) else setOf()

    // The provider gets latencyStatsFlow first and latencyReporter last, so its parameter order
    // differs from this class's constructor and must be matched when either changes.
    withRenderLoopAndFrameClock(rendererProvider = FrontendLocalsProvider(
      latencyStatsFlow,
      windowManager.awaitRegisteredAssetFontPaths().map { Path.of(it) },
      analytics,
      preferredRenderingApi,
      fusApi,
      skeleton,
      selectedThemeState,
      windowIdToReuse,
      scope,
      compositionLocals,
      localTestDataRegistryProvidedValue,
      mdc,
      kernel,
      theme,
      defaultTheme,
      latencyReporter,
    ),
                                body = { startTestTree(
                                  testDataRegistry,
                                  localFsd,
                                  initAppEntities,
                                  isRemote,
                                  shipParams,
                                  pluginsMode,
                                  provideMarketplaceRepository,
                                  withLayoutRecovery,
                                  performUntilStartupBarrierIsReleasedActivity,
                                  persistShip,
                                  windowManager,
                                  body,
                                ) })
  }
}
