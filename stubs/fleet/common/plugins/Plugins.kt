// Stand-in for fleet.common.plugins: how the plugins configuration is found, the applied configuration, and the loaded ship.
package fleet.common.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.settings.setting
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.ShipLayerSelector
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.plugins.discoverPlugins
import fleet.kernel.waitForNotNull
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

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
fun pluginsConfigsFlowFromSettings(): Flow<ResolvedPluginsConfig> = flow {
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

/** Records the ship loaded with [layers]; the record goes when [connectionEventJob] ends. */
fun ChangeScope.loadShip(shipBundle: ShipBundle, layers: Set<ShipLayerSelector>, connectionEventJob: Job, scopeContext: CoroutineContext) {
  val loaded = new(LoadedShipEntity) { it[LoadedShipEntity.BundleAttr] = shipBundle; it[LoadedShipEntity.LayersAttr] = layers }
  connectionEventJob.invokeOnCompletion { scopeContext[Transactor]?.changeSync("unloadShip", scopeContext) { delete(loaded) } }
}
