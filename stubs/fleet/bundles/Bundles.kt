// Stand-in for fleet.bundles: plugin configurations, the layers of frontend and workspace, and the resolution of plugin ids.
package fleet.bundles

import fleet.kernel.plugins.discoverPlugins
import kotlinx.serialization.Serializable

/** The ids of the plugins to load. */
@Serializable
data class ResolvedPluginsConfig(val plugins: List<String>)

val frontendLayers: Set<String> = setOf("frontend", "common")
val workspaceLayers: Set<String> = setOf("workspace", "common")

/** Resolves plugin ids against the plugins found on the class path. */
class CoordinatesResolution {
  /** The configuration of [plugins]; fails when no plugin has one of them. */
  fun resolve(plugins: List<String>): ResolvedPluginsConfig {
    val missing = plugins - discoverPlugins(plugins).map { it.id }.toSet()
    require(missing.isEmpty()) { "no plugin found for $missing" }
    return ResolvedPluginsConfig(plugins.distinct())
  }
}
