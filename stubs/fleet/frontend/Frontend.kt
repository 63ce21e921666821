// Stand-in for fleet.frontend: application and frontend entities, the frontend plugin key, the FUS config and the resolution of the plugins configuration.
package fleet.frontend

import com.jetbrains.rhizomedb.*
import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.common.plugins.AppliedPluginsConfigEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.settings.setting
import fleet.dock.api.ShipId
import fleet.kernel.KernelMetaKey
import fleet.kernel.change
import fleet.kernel.plugins.PluginKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.*
import noria.windowManagement.api.WindowManager
import org.slf4j.LoggerFactory

class ApplicationEntity : Entity() {
  val hostId by hostIdAttr
  val localServicesHostId by localServicesHostIdAttr

  companion object : EntityType<ApplicationEntity>(ApplicationEntity::class.java, ::ApplicationEntity) {
    val hostIdAttr = attr<HostId>("hostId")
    val localServicesHostIdAttr = attr<HostId>("localServicesHostId")
  }
}

class FrontendEntity : Entity() {
  val shipParams by shipParamsAttr
  val shipId by shipIdAttr
  val productName by productNameAttr

  companion object : EntityType<FrontendEntity>(FrontendEntity::class.java, ::FrontendEntity) {
    val shipParamsAttr = attr<Any>("shipParams")
    val shipIdAttr = attr<ShipId>("shipId")
    val productNameAttr = attr<String>("productName")
  }
}

object FrontendPlugin : PluginKey("frontend")

/** Which plugins the frontend loads: the workspace's, or its own. */
enum class FrontendPluginsMode { FollowWorkspace, Own }

val WindowManagerKernelKey = KernelMetaKey<WindowManager>("windowManager")

class FusConfigEntity : Entity() {
  companion object : EntityType<FusConfigEntity>(FusConfigEntity::class.java, ::FusConfigEntity) {
    val SendAllowedAttr = attr<Boolean>("sendAllowed")
  }
}

/** Records the FUS config once: sending is allowed only when the `fus.enabled` setting says so. Nothing here calls for a quit. */
suspend fun createFusConfigAndQuitIfNeeded() {
  val allowed = setting("fus.enabled")?.jsonPrimitive?.booleanOrNull ?: false
  change { FusConfigEntity.singleOrNull() ?: new(FusConfigEntity) { it[FusConfigEntity.SendAllowedAttr] = allowed } }
}

/** Resolves the plugins configuration of [mode] and records it as the applied one. */
suspend fun pluginsConfigResolution(mode: PluginConfigResolutionMode, provideMarketplaceRepository: Boolean) {
  val config = when (mode) {
    is PluginConfigResolutionMode.Resolved -> mode.config
    // no marketplace is reachable here: ids resolve against the plugins on the class path only
    is PluginConfigResolutionMode.ConfigsFlow -> CoordinatesResolution().resolve(mode.flow.first().plugins)
  }
  LoggerFactory.getLogger("fleet.frontend").info("applying plugins config {} (marketplace: {})", config, provideMarketplaceRepository)
  change { new(AppliedPluginsConfigEntity) { it[AppliedPluginsConfigEntity.ConfigAttr] = config } }
}
