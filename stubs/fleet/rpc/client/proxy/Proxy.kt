// Stand-in for the RPC service proxy: remote API calls become request lines sent over a transport.
package fleet.rpc.client.proxy

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetConnection
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.encodeLine
import fleet.rpc.core.reply
import java.io.Closeable
import java.io.IOException
import java.io.UncheckedIOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Makes remote API proxies whose calls go over [transport] as [clientId]; one connection per route, opened on first use. */
class ServiceProxy(private val transport: FleetTransportFactory, private val clientId: ClientId) :
  AbstractCoroutineContextElement(Key), Closeable {
  private val lock = Mutex()
  private val connections = ConcurrentHashMap<String, FleetConnection>()

  fun <T : Any> proxy(descriptor: RemoteApiDescriptor<T>, route: String, serviceId: String): T =
    descriptor.api.cast(Proxy.newProxyInstance(descriptor.api.classLoader, arrayOf(descriptor.api), ServiceCall(this, route, serviceId)))

  internal suspend fun call(route: String, words: List<String>): List<String> {
    val connection = try {
      lock.withLock { connections.getOrPut(route) { transport.connect(clientId, route) } }
    }
    catch (e: IOException) {
      throw UncheckedIOException(e)
    }
    val answer = try {
      connection.request(encodeLine(words))
    }
    catch (e: IOException) {
      connections.remove(route, connection)
      throw UncheckedIOException(e)
    }
    return reply(answer)
  }

  override fun close() {
    connections.values.forEach { it.close() }
    connections.clear()
  }

  companion object Key : CoroutineContext.Key<ServiceProxy>
}

internal class ServiceCall(val serviceProxy: ServiceProxy, private val route: String, private val serviceId: String) : InvocationHandler {
  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    if (method.declaringClass == Any::class.java) {
      return when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        else -> "$serviceId on $route"
      }
    }
    @Suppress("UNCHECKED_CAST")
    val continuation = args!!.last() as Continuation<Any?>
    val call: suspend () -> Any? = { serviceProxy.call(route, listOf(serviceId, method.name) + args.dropLast(1).map { it.toString() }) }
    return call.startCoroutineUninterceptedOrReturn(continuation)
  }
}

/** The ServiceProxy that a remote API proxy calls through, if [api] is one. */
internal fun serviceProxyOf(api: Any): ServiceProxy? =
  if (Proxy.isProxyClass(api.javaClass)) (Proxy.getInvocationHandler(api) as? ServiceCall)?.serviceProxy else null

suspend fun requireServiceProxy(): ServiceProxy =
  coroutineContext[ServiceProxy] ?: error("no ServiceProxy on the coroutine context: run inside withRemoteKernelAndUser or withContext(serviceProxy)")
