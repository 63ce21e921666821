// Stand-in for the RPC core: transports open line-based connections to a workspace server, one JSON line per request and per answer.
package fleet.rpc.core

import fleet.rpc.client.ClientId
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.Socket
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** An open connection: [request] sends one line and answers the reply line ("+" and a JSON list, or "-" and a message). */
interface FleetConnection : Closeable {
  suspend fun request(line: String): String
}

/** Opens a connection to a workspace server for [clientId] on [route]; service calls go over it. */
fun interface FleetTransportFactory {
  suspend fun connect(clientId: ClientId, route: String): FleetConnection
}

/** The scope that RPC flows of this client live in. */
class FlowScope(val scope: CoroutineScope) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<FlowScope>
}

private val words = ListSerializer(String.serializer())

internal fun encodeLine(list: List<String>): String = Json.encodeToString(words, list)

internal fun decodeLine(line: String): List<String> = Json.decodeFromString(words, line)

/** The words of a "+" reply; a "-" reply fails with its message. */
internal fun reply(line: String): List<String> =
  if (line.startsWith("+")) decodeLine(line.drop(1)) else throw IllegalStateException(line.drop(1))

/** Says who connects and to which route; the server refuses a route it doesn't serve. */
internal suspend fun FleetConnection.hello(clientId: ClientId, route: String): FleetConnection = apply {
  runCatching { reply(request(encodeLine(listOf(clientId.uid.id, route)))) }.onFailure { close(); throw it }
}

/** A [FleetConnection] over a socket; [onEnd] runs once when the peer ends it, not when it is closed here. */
internal class SocketConnection(private val socket: Socket, private val onEnd: () -> Unit = {}) : FleetConnection {
  private val reader = socket.getInputStream().bufferedReader()
  private val writer = socket.getOutputStream().bufferedWriter()
  private val lock = Mutex()
  @Volatile private var closed = false

  override suspend fun request(line: String): String = lock.withLock {
    withContext(Dispatchers.IO) {
      try {
        writer.write(line + "\n")
        writer.flush()
        reader.readLine() ?: throw EOFException("connection ended by the server")
      }
      catch (e: IOException) {
        if (!closed) {
          close()
          onEnd()
        }
        throw e
      }
    }
  }

  override fun close() {
    closed = true
    socket.close()
  }
}
