// Stand-in for fleet.util.async: resources handed to a consumer, jobs tied to a block, supervisors and scopes.
package fleet.util.async

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** Returned by a resource's consumer: the resource may be released. */
object Consumed

/** A value that exists only while its consumer runs. */
fun interface Resource<T> {
  suspend fun CoroutineScope.create(cc: suspend (T) -> Consumed): Consumed

  /** Creates the value, runs [body] with it and releases it. */
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R = coroutineScope {
    var result: Result<R>? = null
    create { value ->
      result = Result.success(body(value))
      Consumed
    }
    result!!.getOrThrow()
  }
}

fun <T> resource(producer: suspend CoroutineScope.(cc: suspend (T) -> Consumed) -> Consumed): Resource<T> =
  Resource { cc -> producer(cc) }

/** The resource is created in the background; its consumer gets it as a [Deferred] at once. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = Resource { cc ->
  val value = CompletableDeferred<T>()
  val released = CompletableDeferred<Unit>()
  val producer = launch {
    try {
      with(this@async) {
        create { v ->
          value.complete(v)
          released.await()
          Consumed
        }
      }
    }
    catch (e: Throwable) {
      value.completeExceptionally(e)
      throw e
    }
  }
  try {
    cc(value)
  }
  finally {
    released.complete(Unit)
    if (!value.isCompleted) producer.cancel()
    producer.join()
  }
}

/** Runs [block] while the job runs; the job is cancelled when the block ends. */
suspend fun <R> Job.use(block: suspend CoroutineScope.(Job) -> R): R =
  try {
    coroutineScope { block(this@use) }
  }
  finally {
    cancelAndJoin()
  }

suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope { body(this) }

suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope { body(this) }

inline fun <T> catching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

fun CoroutineContext.coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName(this[CoroutineName]?.let { "${it.name} > $name" } ?: name)
