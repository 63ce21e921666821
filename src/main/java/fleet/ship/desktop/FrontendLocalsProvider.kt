/*
 * Supplies the composition locals the frontend UI reads, then renders the workspace content inside
 * them. The data class holds the outside dependencies. invoke runs as a Renderer within a
 * NoriaContext and looks up the FrontendUiPlugin scope. It turns nullable inputs into values that
 * are always present and adds the caller's locals after the built-in ones. Last, it calls the
 * content from withMdcContent inside that provider.
 */
package fleet.ship.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.platform.LocalFileManager
import fleet.compose.theme.localAnalytics
import fleet.compose.theme.localFontResources
import fleet.compose.theme.localPreferredRenderingApi
import fleet.compose.theme.localResourceReader
import fleet.compose.theme.text.FontResources
import fleet.compose.theme.text.localTextMatching
import fleet.dock.api.SelectedThemeState
import fleet.dock.connectors.Skeleton
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.localPluginScope
import fleet.frontend.ui.FrontendUiPlugin
import fleet.frontend.ui.fus.localFusApiNoria
import fleet.frontend.ui.layout.window.localSkeleton
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.root.localSelectedThemeState
import fleet.frontend.ui.root.localWindowIdToReuse
import fleet.kernel.Transactor
import fleet.kernel.plugins.findPluginScope
import fleet.reporting.fus.api.FusApi
import fleet.themes.DefaultTheme
import fleet.tracing.runtime.Span
import fleet.util.AtomicRef
import frontend.icons.FrontendResourceReader
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonPrimitive
import noria.NoriaContext
import noria.model.Theme
import noria.ui.loop.Renderer
import noria.ui.util.LatencyReporter
import noria.ui.util.LatencyStats
import noria.ui.util.localLatencyReporter
import noria.ui.util.localLatencyStats
import noria.windowManagement.extensions.getFileManager

internal data class FrontendLocalsProvider(
  val latencyStatsFlow: Flow<Pair<String, Double>>?,
  val fontPaths: List<Path>,
  val analytics: FleetWorkspaceAnalytics,
  val preferredRenderingApi: JsonPrimitive?,
  val fusApi: FusApi,
  val skeleton: Skeleton,
  val selectedThemeState: SelectedThemeState,
  val windowIdToReuse: Long?,
  val quitHandlerScope: CoroutineScope,
  val compositionLocals: Set<ProvidedValue<*>>,
  val testDataRegistryProvidedValue: Set<ProvidedValue<ConcurrentHashMap<Long, WindowTestData>>>,
  val mdc: Map<String, String>,
  val kernel: Transactor,
  val theme: Theme,
  val defaultTheme: DefaultTheme,
  val latencyReporter: ((List<Span>) -> Unit)?,
) : Renderer {
  context(_: NoriaContext)
  override operator fun invoke() {
    // The scope is resolved before the list is built, so the provider can pass it in under
    // localPluginScope.
    val pluginScope = findPluginScope(key = FrontendUiPlugin)
    CompositionLocalProvider(
      *buildList {
        // A reporter is provided even when latencyReporter is null, and in that case reported
        // spans are dropped.
        add(
          localLatencyReporter provides LatencyReporter { spans ->
            latencyReporter?.invoke(spans)
          }
        )
        // Each pair maps to LatencyStats, so ("frame", 16.0) becomes sensorName "frame" with value
        // 16.0. A null flow becomes an empty flow, so readers never get null.
        add(
          localLatencyStats provides
            (latencyStatsFlow?.map { LatencyStats(sensorName = it.first, value = it.second) }
              ?: emptyFlow<LatencyStats>())
        )
        add(localFontResources provides FontResources(fontPaths = fontPaths))
        add(localPluginScope provides pluginScope)
        add(localResourceReader provides FrontendResourceReader())
        add(localAnalytics provides analytics)
        // The provided value is the primitive's string content, or null when no rendering API
        // preference was passed in.
        add(localPreferredRenderingApi provides preferredRenderingApi?.content)
        add(localFusApiNoria provides fusApi)
        add(localSkeleton provides skeleton)
        add(localSelectedThemeState provides selectedThemeState)
        add(localTextMatching provides MinusculeTextMatching)
        // Each call to invoke wraps the id in a new AtomicRef, even when the id is null.
        add(localWindowIdToReuse provides AtomicRef(windowIdToReuse))
        // The file manager comes from the coroutine context of the quit handler scope.
        add(LocalFileManager provides quitHandlerScope.coroutineContext.getFileManager())

        // Caller-supplied locals and test-data registries go after the built-in entries above.
        addAll(compositionLocals)
        addAll(testDataRegistryProvidedValue)
      }.toTypedArray(),
    ) {
      // withMdcContent returns the content function, and the trailing () calls it inside the
      // provider.
      withMdcContent(
        mdc = mdc,
        kernel = kernel,
        theme = theme,
        defaultTheme = defaultTheme,
      )()
    }
  }
}
