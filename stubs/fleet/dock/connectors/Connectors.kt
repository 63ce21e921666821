// Stand-in for the dock's connectors: the parameters ships are started with and the context keys the dock fills.
package fleet.dock.connectors

import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.preferences.fleetProperty
import fleet.tracing.runtime.Span
import fleet.util.modules.ModuleInfo
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/** A context key whose element carries one value. */
class ContextKey<T>(val name: String) : CoroutineContext.Key<ContextValue<T>>

class ContextValue<T>(override val key: ContextKey<T>, val value: T) : CoroutineContext.Element

/** A local workspace on the folder [path]. */
@Serializable
data class LocalWorkspaceParams(val path: String)

@Serializable
sealed class ConnectToRemoteWorkspace {
  abstract val workspaceId: String
  abstract val extra: Map<String, String>
  abstract val isAdHoc: Boolean

  @Serializable
  data class Direct(val host: String, val port: Int, override val workspaceId: String,
                    override val extra: Map<String, String> = emptyMap(), override val isAdHoc: Boolean = false) : ConnectToRemoteWorkspace()

  @Serializable
  data class Lobby(val lobbyAddress: List<String>?, val sessionThumbprint: String, override val workspaceId: String,
                   override val extra: Map<String, String> = emptyMap(), override val isAdHoc: Boolean = false) : ConnectToRemoteWorkspace()
}

@Serializable
data class SupervisorShipParams(val recoverLayout: Boolean = true) {
  companion object {
    val type = ShipType("supervisor")
  }
}

/** The supervisor runs once per dock, always under this id. */
val supervisorShipId = ShipId(UUID.nameUUIDFromBytes("supervisor".toByteArray()).toString())

/** What a supervised ship was started with. */
@Serializable
data class SupervisedShipParams(val shipId: ShipId, val shipType: String, val params: JsonElement)

@Serializable
enum class PostInstallationType { Install, Update }

data class PostInstall(val type: PostInstallationType) {
  companion object {
    val type = ShipType("postInstall")
  }
}

/** The PostInstall under "postInstall" in the transient params, given as itself or as a type name. */
fun getPostInstall(transientShipParams: Map<String, Any?>): PostInstall? = when (val value = transientShipParams["postInstall"]) {
  is PostInstall -> value
  is String -> PostInstall(PostInstallationType.valueOf(value))
  else -> null
}

enum class Skeleton {
  Workspace, Minimal;

  companion object {
    fun default() = Workspace
  }
}

private val localSettingsKey = ContextKey<Map<String, String>?>("localSettings")

/** The settings captured by [withCapturedLocalSettings]: each one's JSON text by name; null when there are none. */
suspend fun capturedLocalSettings(): Map<String, String>? = coroutineContext[localSettingsKey]?.value

/** Reads the local settings once (a JSON object in the file named by `fleet.local.settings`, else under "localSettings" in the dock's storage) and runs [body] with them on the context. */
suspend fun <T> withCapturedLocalSettings(body: suspend CoroutineScope.() -> T): T {
  val text = fleetProperty("fleet.local.settings")?.let { Path.of(it) }?.takeIf { it.exists() }?.readText()
    ?: coroutineContext[LocalStorage]?.global?.get("localSettings")
  val settings = text?.let { defaultJson.parseToJsonElement(it).jsonObject.mapValues { (_, value) -> value.toString() } }
  return withContext(ContextValue(localSettingsKey, settings), body)
}

val dockModuleLayerLoaderKey = ContextKey<Any.(Set<ModuleInfo>) -> ModuleLayer>("dockModuleLayerLoader")
val latencyReporterKey = ContextKey<(List<Span>) -> Unit>("latencyReporter")
val latencyStatsKey = ContextKey<Flow<Pair<String, Double>>>("latencyStats")

/** A ship started for a while only, whose layout is not kept. */
fun isEphemeral(transientShipParams: Map<String, Any?>): Boolean = transientShipParams["ephemeral"] == true

val Map<String, Any?>.windowIdToReuse: Long? get() = (this["windowIdToReuse"] as? Number)?.toLong()

fun ShipBundleDescriptor.isExpired(): Boolean = expiresAt?.let { it <= Instant.now() } == true

data class ShipLayerSelector(val layer: String)

fun String.toShipLayerSelector() = ShipLayerSelector(this)
