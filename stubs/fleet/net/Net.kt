// Stand-in for the HTTP client API: the timeouts and socket factory that outgoing connections use.
package fleet.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.SocketFactory
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpClientEngine(val connectTimeoutMillis: Int, val socketFactory: SocketFactory)

class HttpClient(val engine: HttpClientEngine, val requestTimeoutMillis: Int)

class HttpClientApi(
  connectTimeoutMillis: Int = 10_000,
  requestTimeoutMillis: Int = 30_000,
  socketFactory: SocketFactory = SocketFactory.getDefault(),
) : AbstractCoroutineContextElement(Key) {
  private val client = HttpClient(HttpClientEngine(connectTimeoutMillis, socketFactory), requestTimeoutMillis)
  fun httpClientEngine(): HttpClientEngine = client.engine
  fun httpClient(): HttpClient = client

  companion object Key : CoroutineContext.Key<HttpClientApi>
}

/** "host:port" or a URL with host and port. */
internal fun socketAddress(address: String): InetSocketAddress =
  URI(if ("://" in address) address else "tcp://$address").let { InetSocketAddress(it.host, it.port) }

internal fun InetSocketAddress.text(): String = address.hostAddress.let { if (':' in it) "[$it]" else it } + ":$port"

/** Connects to the first of [addresses] that answers. */
internal suspend fun HttpClientEngine.connect(addresses: List<String>): Socket = withContext(Dispatchers.IO) {
  var failure = IOException("no address to connect to")
  for (address in addresses) {
    val socket = socketFactory.createSocket()
    try {
      socket.connect(socketAddress(address), connectTimeoutMillis)
      return@withContext socket
    }
    catch (e: IOException) {
      socket.close()
      failure = IOException("cannot connect to $address: ${e.message}", e)
    }
  }
  throw failure
}
