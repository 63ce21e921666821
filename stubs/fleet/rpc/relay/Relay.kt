// Stand-in for the lobby relay: a loopback server where workspace servers register by session thumbprint and clients are piped to them.
package fleet.rpc.relay

import fleet.net.HttpClient
import fleet.net.HttpClientEngine
import fleet.net.connect
import fleet.net.socketAddress
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.SocketConnection
import fleet.rpc.core.hello
import fleet.rpc.core.reply
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.util.logging.logger
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** The lobby addresses: the system property `fleet.lobby.address` (comma-separated), else this machine's default lobby port. */
val productionLobbyAddress: List<String>
  get() = System.getProperty("fleet.lobby.address", "127.0.0.1:7790").split(',').map { it.trim() }.filter { it.isNotEmpty() }

/** Told when the relay ends the session (the relay or the workspace went away). */
fun interface ClientTransportHandler {
  fun sessionEnded()
}

/** Connects through the lobby to the workspace registered under [thumbprint], then speaks to it as a direct connection would. */
fun relayClientTransportFactory(
  clientEngine: HttpClientEngine,
  client: HttpClient,
  remoteWebsocketServerAddress: List<String>,
  thumbprint: JWKThumbprint,
  authClientId: ClientId,
  clientTokenFlow: Flow<String?>,
  clientTransportHandler: ClientTransportHandler,
): FleetTransportFactory = FleetTransportFactory { clientId, route ->
  val token = clientTokenFlow.first()
  val socket = clientEngine.connect(remoteWebsocketServerAddress)
  val connection = SocketConnection(socket) { clientTransportHandler.sessionEnded() }
  socket.soTimeout = client.requestTimeoutMillis
  runCatching { reply(connection.request(listOfNotNull("connect", thumbprint.value, authClientId.uid.id, token).joinToString(" "))) }
    .onFailure { connection.close(); throw it }
  socket.soTimeout = 0
  connection.hello(clientId, route)
}

/** Registers a workspace at [address] under [thumbprint] in the first lobby that answers; it stays registered until closed. */
internal suspend fun registerInLobby(engine: HttpClientEngine, lobby: List<String>, thumbprint: JWKThumbprint, address: String): Closeable =
  SocketConnection(engine.connect(lobby)).also { reply(it.request("register ${thumbprint.value} $address")) }

private val log = logger<LobbyRelay>()

class LobbyRelay internal constructor(private val server: ServerSocket) : Closeable {
  private val workspaces = ConcurrentHashMap<String, String>()
  private val open = ConcurrentHashMap.newKeySet<Socket>()
  val port: Int get() = server.localPort

  init {
    thread(isDaemon = true, name = "lobby relay") {
      while (true) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        open += socket
        thread(isDaemon = true) { runCatching { socket.use { serve(it) } }.also { open -= socket } }
      }
    }
  }

  private fun serve(socket: Socket) {
    val reader = socket.getInputStream().bufferedReader()
    val writer = socket.getOutputStream().writer()
    fun answer(line: String) = writer.run { write(line + "\n"); flush() }
    val words = reader.readLine()?.split(' ') ?: return
    when (words[0]) {
      "register" -> {
        workspaces[words[1]] = words[2]
        answer("+[]")
        log.info { "workspace ${words[2]} registered as ${words[1]}" }
        while (reader.readLine() != null) Unit
        workspaces.remove(words[1], words[2])
        log.info { "workspace ${words[2]} left" }
      }
      "connect" -> {
        val address = workspaces[words[1]] ?: return answer("-no workspace registered as ${words[1]}")
        Socket().use { workspace ->
          workspace.connect(socketAddress(address))
          open += workspace
          answer("+[]")
          log.info { "client ${words.getOrNull(2)} piped to workspace $address" }
          thread(isDaemon = true) { runCatching { workspace.getInputStream().transferTo(socket.getOutputStream()) }.also { socket.close() } }
          runCatching { socket.getInputStream().transferTo(workspace.getOutputStream()) }
          open -= workspace
        }
      }
      else -> answer("-unknown request ${words[0]}")
    }
  }

  override fun close() {
    server.close()
    open.forEach { it.close() }
  }
}

/** Starts a lobby relay on [port] of the loopback address (0: a free port). */
fun startLobbyRelay(port: Int = 0): LobbyRelay = LobbyRelay(ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
