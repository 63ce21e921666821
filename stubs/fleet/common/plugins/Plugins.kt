// Stand-in for fleet.common.plugins: where the plugins configuration comes from, the applied one, and the loaded ship.
package fleet.common.plugins

import com.jetbrains.rhizomedb.*
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.settings.setting
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.ShipLayerSelector
import fleet.kernel.*
import fleet.kernel.plugins.discoverPlugins
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.*

sealed interface PluginConfigResolutionMode {
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode
  /** The configuration is the first that [flow] emits. */
  class ConfigsFlow(val flow: Flow<ResolvedPluginsConfig>) : PluginConfigResolutionMode
}

/** The plugins configuration applied in this kernel. */
class AppliedPluginsConfigEntity : Entity() {
  val config by ConfigAttr
  val trusted by TrustedAttr

  companion object : EntityType<AppliedPluginsConfigEntity>(AppliedPluginsConfigEntity::class.java, ::AppliedPluginsConfigEntity) {
    val ConfigAttr = attr<ResolvedPluginsConfig>("config")
    val TrustedAttr = attr<Boolean?>("trusted")
  }
}

/** The `plugins` setting (plugin ids) of the collector's kernel, read when collected; without it, every plugin found. */
fun pluginsConfigsFlowFromSettings() = flow {
  emit(ResolvedPluginsConfig(setting("plugins")?.jsonArray?.map { it.jsonPrimitive.content } ?: discoverPlugins(null).map { it.id }))
}

suspend fun markAppliedConfigTrusted() {
  val applied = waitForNotNull { AppliedPluginsConfigEntity.singleOrNull() }
  change { set(applied, AppliedPluginsConfigEntity.TrustedAttr, true) }
}

class LoadedShipEntity : Entity() {
  companion object : EntityType<LoadedShipEntity>(LoadedShipEntity::class.java, ::LoadedShipEntity) {
    val BundleAttr = attr<ShipBundle>("bundle")
    val LayersAttr = attr<Set<ShipLayerSelector>>("layers")
  }
}

/** Records the ship loaded with [layers], until [connectionEventJob] ends. */
fun ChangeScope.loadShip(shipBundle: ShipBundle, layers: Set<ShipLayerSelector>, connectionEventJob: Job, scopeContext: CoroutineContext) {
  val e = new(LoadedShipEntity) { it[LoadedShipEntity.BundleAttr] = shipBundle; it[LoadedShipEntity.LayersAttr] = layers }
  connectionEventJob.invokeOnCompletion { scopeContext[Transactor]?.changeSync("unloadShip", scopeContext) { delete(e) } }
}
