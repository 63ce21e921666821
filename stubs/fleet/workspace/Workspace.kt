// Stand-in for the workspace server: a loopback TCP server that answers the remote kernel service and publishes itself in the workspace kernel.
package fleet.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.api.topology.WORKSPACE_ROUTE
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.rebase.REMOTE_KERNEL_SERVICE_ID
import fleet.kernel.transactor
import fleet.net.HttpClientApi
import fleet.net.text
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetConnection
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.decodeLine
import fleet.rpc.core.encodeLine
import fleet.rpc.core.hello
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.rpc.relay.registerInLobby
import fleet.util.async.catching
import fleet.util.logging.logger
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalWorkspace(val id: WorkspaceId, val transactor: Transactor, val realAddress: InetSocketAddress)

/** Recorded once the workspace's storage (its file-system daemon) is ready. */
class WorkspaceStorageSnapshotReadyEntity : Entity() {
  val workspaceId by WorkspaceIdAttr

  companion object : EntityType<WorkspaceStorageSnapshotReadyEntity>(WorkspaceStorageSnapshotReadyEntity::class.java, ::WorkspaceStorageSnapshotReadyEntity) {
    val WorkspaceIdAttr = attr<WorkspaceId>("workspaceId")
  }
}

/** The in-process link between a ship's frontend and its workspace server: the server sets how it answers, clients connect through it. */
class LocalConnection : FleetTransportFactory {
  internal val sessions = MutableStateFlow<(() -> suspend (String) -> String)?>(null)

  override suspend fun connect(clientId: ClientId, route: String): FleetConnection {
    val session = sessions.filterNotNull().first()()
    return object : FleetConnection {
      override suspend fun request(line: String): String = session(line)
      override fun close() = Unit
    }.hello(clientId, route)
  }
}

suspend fun <T> withServerRequestDispatcher(body: suspend CoroutineScope.(LocalConnection) -> T): T = coroutineScope { body(LocalConnection()) }

private val log = logger<LocalWorkspace>()

/**
 * Serves workspace [id] of host [self] on [host]:[port] (0: a free port) with the kernel of the caller's context, and through
 * [clientConnection] in-process; registers it in the lobby [ij] when one answers. Stops when [body] ends.
 */
suspend fun <T> withWorkspaceServer(
  resolutionMode: PluginConfigResolutionMode,
  logLifecycle: Boolean,
  host: InetAddress,
  port: Int,
  fsd: Deferred<*>,
  self: HostId,
  id: WorkspaceId,
  vmOptions: List<String>?,
  shipBundle: ShipBundle,
  ij: List<String>,
  clientConnection: LocalConnection,
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
): T = coroutineScope {
  val server = ServerSocket().apply { bind(InetSocketAddress(host, port)) }
  val open = ConcurrentHashMap.newKeySet<Closeable>().apply { add(server) }
  val workspace = LocalWorkspace(id, transactor(), server.localSocketAddress as InetSocketAddress)
  val address = workspace.realAddress.text()
  // The thumbprint here is the unpadded base64url SHA-256 of 32 random bytes and is tied to no
  // key, whereas a real JWK thumbprint is the SHA-256 of a public key's JSON Web Key members, so
  // no key can be checked against this one.
  val thumbprint = JWKThumbprint(Base64.getUrlEncoder().withoutPadding().encodeToString(
    MessageDigest.getInstance("SHA-256").digest(ByteArray(32).also { SecureRandom().nextBytes(it) })))
  val description = listOf(id.uid.id, self.uid.id, address)
  val session = {
    var client: String? = null
    val answer: suspend (String) -> String = { line ->
      catching {
        val words = decodeLine(line)
        "+" + encodeLine(when {
          server.isClosed -> throw IOException("workspace server ${id.uid} stopped")
          client == null -> emptyList<String>().also {
            require(words.getOrNull(1) == WORKSPACE_ROUTE) { "route ${words.getOrNull(1)} is not served here" }
            client = words[0]
          }
          words.take(2) == listOf(REMOTE_KERNEL_SERVICE_ID, "connect") -> description.also {
            log.info { "client ${words[2]} of ${words[3]} joined workspace ${id.uid}" }
          }
          else -> error("no ${words.take(2).joinToString(".")} in workspace ${id.uid}")
        })
      }.getOrElse { "-" + (it.message ?: it.toString()).replace('\n', ' ') }
    }
    answer
  }
  val publishing = change {
    new(WorkspacePublishingDataEntity) {
      it[WorkspacePublishingDataEntity.AddressAttr] = address
      it[WorkspacePublishingDataEntity.ThumbprintAttr] = thumbprint.value
      it[WorkspacePublishingDataEntity.AuthorizersAttr] = emptyList()
    }
  }
  val serving = launch(Dispatchers.IO) {
    launch {
      fsd.await()
      change { new(WorkspaceStorageSnapshotReadyEntity) { it[WorkspaceStorageSnapshotReadyEntity.WorkspaceIdAttr] = id } }
    }
    if (ij.isNotEmpty()) launch {
      val engine = (coroutineContext[HttpClientApi] ?: HttpClientApi()).httpClientEngine()
      catching { registerInLobby(engine, ij, thumbprint, address) }
        .onSuccess { open += it; log.info { "workspace ${id.uid} registered in the lobby as ${thumbprint.value}" } }
        .onFailure { log.info { "workspace ${id.uid} not registered in the lobby: ${it.message}" } }
    }
    while (true) {
      val socket = catching { server.accept() }.getOrNull() ?: break
      open += socket
      launch {
        catching {
          val writer = socket.getOutputStream().bufferedWriter()
          val answer = session()
          socket.getInputStream().bufferedReader().lineSequence().forEach { writer.write(answer(it) + "\n"); writer.flush() }
        }
        socket.close()
        open -= socket
      }
    }
  }
  clientConnection.sessions.value = session
  if (logLifecycle) log.info { "workspace server ${id.uid} of host ${self.uid} listening on $address" }
  try {
    body(workspace)
  }
  finally {
    withContext(NonCancellable) {
      clientConnection.sessions.value = null
      serving.cancel()
      open.forEach { it.close() }
      serving.join()
      change {
        delete(publishing)
        WorkspaceStorageSnapshotReadyEntity.all().filter { it.workspaceId == id }.forEach { delete(it) }
      }
      if (logLifecycle) log.info { "workspace server ${id.uid} on $address stopped" }
    }
  }
}
