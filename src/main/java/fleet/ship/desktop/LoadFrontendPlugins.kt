/*
 * Starts plugin config resolution, marking the applied config trusted, and FUS config creation as
 * three separate coroutines inside a span named frontendPluginsLoading. Each is launched without a
 * join, so they run concurrently in no set order.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.markAppliedConfigTrusted
import fleet.frontend.createFusConfigAndQuitIfNeeded
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.loadFrontendPlugins(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
) {
  spannedScope("frontendPluginsLoading") {
    launch {
      // Builds the resolution scope from both parameters and invokes it at once.
      PluginsConfigResolutionScope(pluginsMode, provideMarketplaceRepository)()
    }
    launch {
      markAppliedConfigTrusted()
    }
    launch {
      createFusConfigAndQuitIfNeeded()
    }
  }
}
