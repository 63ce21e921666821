// Stand-in for the dock's API: ship ids, types and states, loaded bundles and the context elements the dock gives a ship.
package fleet.dock.api

import java.net.URLEncoder
import java.nio.file.Path
import java.time.Instant
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

@Serializable
data class ShipId(val id: String)

data class ShipType(val name: String)

data class ShipState(val map: Map<String, String>)

interface Ship {
  val meta: Map<String, Any>
  val state: StateFlow<ShipState>
  fun perform(command: String, params: Map<String, Any?>): Deferred<Any?>
}

class ShipBundle(val moduleLayer: ModuleLayer, val shipBundleDescriptor: ShipBundleDescriptor)

/** [expiresAt]: when the bundle stops being current; null if never. */
data class ShipBundleDescriptor(val expiresAt: Instant? = null)

class DockIdentity(val hostId: String, val userId: String) : AbstractCoroutineContextElement(DockIdentity) {
  companion object Key : CoroutineContext.Key<DockIdentity>
}

class ShipHandle(private val job: Job) {
  fun shutdown() = job.cancel()
}

class RunningShip(val handle: ShipHandle)

/** The ships the dock runs, by id. */
class ShipScope(val ships: StateFlow<Map<ShipId, RunningShip>>) : AbstractCoroutineContextElement(ShipScope) {
  companion object Key : CoroutineContext.Key<ShipScope>
}

/** Asks the dock to exit; [onQuit] is what exiting with a code does in this dock. */
class DockExit(private val onQuit: (Int) -> Unit) : AbstractCoroutineContextElement(DockExit) {
  fun quit(code: Int) = onQuit(code)

  companion object Key : CoroutineContext.Key<DockExit>
}

/** The id of the theme the user picked; null until one is picked. */
class SelectedThemeState(val themeId: StateFlow<String?>) : AbstractCoroutineContextElement(SelectedThemeState) {
  companion object Key : CoroutineContext.Key<SelectedThemeState>
}

/** The dock's key/value storage: a file per key in [dir], each key with [prefix] in front. */
class LocalStorage(val dir: Path, val prefix: String = "") : AbstractCoroutineContextElement(LocalStorage) {
  val global: LocalStorage get() = if (prefix.isEmpty()) this else LocalStorage(dir)

  operator fun get(key: String): String? = file(key).takeIf { it.exists() }?.readText()
  operator fun set(key: String, value: String?) {
    if (value == null) file(key).deleteIfExists() else file(key).also { dir.createDirectories() }.writeText(value)
  }

  private fun file(key: String) = dir.resolve(URLEncoder.encode(prefix + key, Charsets.UTF_8))

  companion object Key : CoroutineContext.Key<LocalStorage> {
    /** Runs [body] with a storage whose keys get "[prefix]." after the current storage's prefix. */
    suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T {
      val storage = requireNotNull(coroutineContext[LocalStorage]) { "no LocalStorage on coroutine context" }
      return withContext(LocalStorage(storage.dir, "${storage.prefix}$prefix."), body)
    }
  }
}
