// Stand-in for the kernel's plugin machinery: plugins found on the class path (java.util.ServiceLoader), loaded per layer into a kernel, with plugin scopes and workers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.change
import fleet.kernel.waitFor
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** A plugin: contributes to each layer ("frontend", "workspace", "common") that it is loaded into. */
interface Plugin {
  val id: String
  fun ChangeScope.load(layer: String)
}

open class PluginKey(val name: String)

/** What a loaded plugin owns in one kernel: callbacks run when it is unloaded. */
class PluginScope(val key: PluginKey) {
  private val disposers = CopyOnWriteArrayList<ChangeScope.() -> Unit>()
  fun onDispose(f: ChangeScope.() -> Unit) {
    disposers.add(f)
  }

  fun ChangeScope.dispose() {
    disposers.forEach { it() }
    disposers.clear()
  }
}

data class SelectorContext(val middleware: TransactorMiddleware, val context: CoroutineContext)

class PluginsLoadedEntity : Entity() {
  val pluginIds by PluginIds

  companion object : EntityType<PluginsLoadedEntity>(PluginsLoadedEntity::class.java, ::PluginsLoadedEntity) {
    val PluginIds = attr<List<String>>("pluginIds")
  }
}

@Suppress("UNCHECKED_CAST")
private fun scopes(db: DB) = db.extensions.getOrPut("pluginScopes") { ConcurrentHashMap<String, PluginScope>() } as ConcurrentHashMap<String, PluginScope>

fun findPluginScope(key: PluginKey): PluginScope = scopes(DB.current()).getOrPut(key.name) { PluginScope(key) }

fun <E : Entity> E.onDispose(scope: PluginScope, f: ChangeScope.(E) -> Unit): E = also { entity -> scope.onDispose { f(entity) } }

/** The plugins on the class path whose ids are in [ids]. */
fun discoverPlugins(ids: Collection<String>?): List<Plugin> =
  ServiceLoader.load(Plugin::class.java, Plugin::class.java.classLoader).filter { ids == null || it.id in ids }

/** Loads [plugins] into [layer] of the current kernel and marks the kernel's plugins as loaded. */
suspend fun loadPlugins(plugins: List<Plugin>, layer: String) {
  change {
    plugins.forEach { plugin -> with(plugin) { load(layer) } }
    val loaded = PluginsLoadedEntity.singleOrNull()
    if (loaded == null) new(PluginsLoadedEntity) { it[PluginsLoadedEntity.PluginIds] = plugins.map { p -> p.id } }
    else set(loaded, PluginsLoadedEntity.PluginIds, (loaded.pluginIds + plugins.map { it.id }).distinct())
  }
}

/** Runs the dispose callbacks of the scopes of [plugins] in the current kernel. */
suspend fun unloadPlugins(plugins: List<Plugin>) {
  change { plugins.forEach { plugin -> scopes(db).remove(plugin.id)?.let { with(it) { dispose() } } } }
}

suspend fun waitForPlugins() {
  waitFor { PluginsLoadedEntity.singleOrNull() != null }
}

suspend fun <T> withWorkers(body: suspend CoroutineScope.() -> T): T = withContext(CoroutineName("workers"), body)

/** Runs [body] with a new kernel whose changes go through [middleware]. */
suspend fun <T> withTransactor(
  middleware: TransactorMiddleware,
  kernelId: Int = 0,
  body: suspend CoroutineScope.(Transactor) -> T,
): T {
  val transactor = Transactor(middleware)
  return withContext(transactor + CoroutineName("kernel $kernelId")) { body(transactor) }
}
