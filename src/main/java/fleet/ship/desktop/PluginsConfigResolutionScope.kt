/*
 * Resolves the plugin configuration for the given mode in a suspend call, with the marketplace
 * repository optional.
 */
package fleet.ship.desktop

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.frontend.pluginsConfigResolution

internal data class PluginsConfigResolutionScope(
  val pluginsMode: PluginConfigResolutionMode,
  val provideMarketplaceRepository: Boolean,
) {
  suspend operator fun invoke() {
    pluginsConfigResolution(pluginsMode, provideMarketplaceRepository)
  }
}
