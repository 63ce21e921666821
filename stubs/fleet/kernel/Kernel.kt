// Stand-in for the fleet kernel: a transactor per kernel that applies changes to its DB, waits on conditions and runs sagas.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KSuspendFunction2
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

fun interface TransactorMiddleware {
  fun ChangeScope.perform(change: ChangeScope.() -> Unit)

  companion object {
    val Identity = TransactorMiddleware { change -> change() }
  }
}

class KernelMetaKey<T>(val name: String)

class KernelMeta {
  private val values = ConcurrentHashMap<KernelMetaKey<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: KernelMetaKey<T>): T? = values[key] as T?
  operator fun <T : Any> set(key: KernelMetaKey<T>, value: T) {
    values[key] = value
  }
}

/** Reports a change slower than [Transactor.slowChangeThresholdMillis]: context, duration in ms, change name. */
val SlowChangeReporterKernelKey = KernelMetaKey<(CoroutineContext, Long, String) -> Unit>("slowChangeReporter")

/** One kernel: its DB, the middleware its changes go through and its meta; as a context element it binds the DB to the thread. */
class Transactor(
  val middleware: TransactorMiddleware,
  val db: DB = DB(),
) : ThreadContextElement<DB?> {
  val meta = KernelMeta()
  var slowChangeThresholdMillis: Long = 500

  companion object Key : CoroutineContext.Key<Transactor>

  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): DB? = DB.bound.get().also { DB.bound.set(db) }
  override fun restoreThreadContext(context: CoroutineContext, oldState: DB?) = DB.bound.set(oldState)

  fun <T> changeSync(name: String, context: CoroutineContext, f: ChangeScope.() -> T): T {
    val started = System.nanoTime()
    var result: Result<T>? = null
    val value = synchronized(db) {
      DB.withBound(db) {
        with(middleware) { ChangeScope(db).perform { result = runCatching { f() } } }
        result!!.getOrThrow()
      }.also { db.version.value++ }
    }
    val millis = (System.nanoTime() - started) / 1_000_000
    if (millis > slowChangeThresholdMillis) {
      meta[SlowChangeReporterKernelKey]?.invoke(context, millis, name)
    }
    return value
  }
}

fun KernelContextElement(transactor: Transactor): CoroutineContext = transactor

suspend fun transactor(): Transactor = coroutineContext[Transactor] ?: error("no kernel on coroutine context")

suspend fun <T> change(f: ChangeScope.() -> T): T {
  val context = coroutineContext
  return transactor().changeSync(context[CoroutineName]?.name ?: "change", context, f)
}

/** A change made from a place that may not suspend for long; here every change is short, so it is the same change. */
suspend fun <T> hackyNonBlockingChange(change: ChangeScope.() -> T): T = change(change)

/** Suspends until [condition], read against the kernel's DB, holds; it is read again after every change. */
suspend fun waitFor(condition: () -> Boolean) {
  transactor().db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var value: T? = null
  waitFor { f().also { value = it } != null }
  return value!!
}

fun <T> CoroutineScope.saga(block: suspend CoroutineScope.() -> T): Deferred<T> = async(block = block)

suspend fun <T> sagaScope(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)

/** A saga scope for a function that takes the saga's scope and the scope it was started from. */
@JvmName("sagaScopeWithParent")
suspend fun <T> sagaScope(body: KSuspendFunction2<CoroutineScope, CoroutineScope, T>): T {
  val parent = CoroutineScope(coroutineContext)
  return coroutineScope { body(this, parent) }
}

/** Held until startup activity is done; released by a change that the ship makes. */
class StartupBarrier(val job: Job) : CoroutineContext.Element {
  companion object Key : CoroutineContext.Key<StartupBarrier>

  override val key: CoroutineContext.Key<*> get() = Key
}
