// Stand-in for the dock process: gives a ship the context the dock would, starts it through its launcher and drives it with commands.
package fleet.dock.runner

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.LocalStorage
import fleet.dock.api.RunningShip
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipHandle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.ContextValue
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.PostInstallationType
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.supervisorShipId
import fleet.net.HttpClientApi
import fleet.reporting.fus.api.EventData
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.relay.startLobbyRelay
import fleet.ship.LocalFsd
import fleet.ship.LocalRpcEngine
import fleet.ship.TypedShipLauncher
import fleet.ship.desktop.AirShipLauncher
import fleet.ship.desktop.LocalWorkspaceShipLauncher
import fleet.ship.desktop.PostInstallationWorkspaceShipLauncher
import fleet.ship.desktop.RemoteWorkspaceShipLauncher
import fleet.ship.desktop.SupervisorShipLauncher
import fleet.util.UID
import fleet.workspace.LocalConnection
import java.lang.reflect.InvocationHandler
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import noria.windowManagement.api.WindowManager

/** The dock's side of one ship: the context it gives the ship, and what the ship asked of it. */
class Dock(
  val storageDir: Path = Files.createTempDirectory("dock"),
  val bundleExpiresAt: Instant? = null,
  sharedFsd: Deferred<FileSystem> = CompletableDeferred(FileSystems.getDefault()),
) {
  val hostId: String = UID.random().id
  val userId: String = UID.random().id
  val exitCodes = CopyOnWriteArrayList<Int>()
  val fusEvents = CopyOnWriteArrayList<EventData>()
  val windowManager = WindowManager()
  val localFsd = LocalFsd(HostId(UID.random()), sharedFsd, "local-fsd",
                          LocalRpcEngine(ServiceProxy(LocalConnection(), ClientId(UID.random())),
                                         { serviceId -> InvocationHandler { _, method, _ -> error("no service $serviceId.${method.name} here") } }))

  /** Runs the ship [shipId] of [launcher] with [params]; [body] gets the ship. */
  suspend fun <P> withShip(launcher: TypedShipLauncher<P>, params: P, shipId: ShipId, transientShipParams: Map<String, Any?> = emptyMap(),
                           body: suspend CoroutineScope.(Ship) -> Unit) {
    val shipJob = Job(kotlin.coroutines.coroutineContext.job)
    val context = shipJob + DockIdentity(hostId, userId) + windowManager + HttpClientApi() + localFsd.localRpcEngine.serviceProxy +
                  ShipScope(MutableStateFlow(mapOf(shipId to RunningShip(ShipHandle(shipJob))))) + DockExit { exitCodes += it } +
                  SelectedThemeState(MutableStateFlow(null)) + LocalStorage(storageDir) +
                  ContextValue(fusSendMachineryContextKey) { event: EventData -> fusEvents += event } +
                  ContextValue(fusDataProviderContextKey) { mapOf("dockHost" to hostId) }
    try {
      withContext(context) {
        launcher.withShip(params, transientShipParams, shipId, localFsd, CoordinatesResolution(), ModuleLayerLoader(),
                          ShipBundle(ModuleLayer.boot(), ShipBundleDescriptor(bundleExpiresAt)), body)
      }
    }
    finally {
      shipJob.complete()
    }
  }
}

private const val USAGE = "usage: supervisor [--recover-layout] | post-install Install|Update | local DIR | air DIR | " +
                          "remote HOST:PORT WORKSPACE_ID | lobby ADDRESS THUMBPRINT WORKSPACE_ID | relay PORT; then commands separated by ',': " +
                          "openFiles PATH..., focus, withSupervisedState SUPERVISOR HOST, stopRenderLoop, wait SECONDS, COMMAND KEY=VALUE..."

fun main(args: Array<String>) {
  val dock = Dock()
  val code = runBlocking { runDock(dock, args.toList()) }
  dock.exitCodes.forEach { println("dock exit $it") }
  exitProcess(code ?: dock.exitCodes.lastOrNull() ?: 0)
}

/** Starts the ship that [args] name and performs the commands after it; null when it ran, else the exit code. */
suspend fun runDock(dock: Dock, args: List<String>): Int? {
  val shipWords = mapOf("supervisor" to 1, "post-install" to 2, "local" to 2, "air" to 2, "remote" to 3, "lobby" to 4, "relay" to 2)
  val words = args.take((shipWords[args.firstOrNull()] ?: 0) + if (args.getOrNull(1) == "--recover-layout") 1 else 0)
  val commands = args.drop(words.size).joinToString(" ").split(",").map { it.trim().split(Regex("\\s+")) }.filter { it.first().isNotEmpty() }
  val shipId = ShipId(UID.random().id)
  val body: suspend CoroutineScope.(Ship) -> Unit = { ship -> commands.forEach { perform(ship, it) } }
  val arg = words.getOrNull(1)
  when {
    words.firstOrNull() == "supervisor" ->
      dock.withShip(SupervisorShipLauncher(), SupervisorShipParams(recoverLayout = "--recover-layout" in words), supervisorShipId, body = body)
    words.firstOrNull() == "post-install" && arg != null && PostInstallationType.entries.any { it.name == arg } ->
      dock.withShip(PostInstallationWorkspaceShipLauncher(), Unit, shipId, mapOf("postInstall" to PostInstall(PostInstallationType.valueOf(arg))), body)
    words.firstOrNull() == "local" && arg != null -> dock.withShip(LocalWorkspaceShipLauncher(), LocalWorkspaceParams(arg), shipId, body = body)
    words.firstOrNull() == "air" && arg != null -> dock.withShip(AirShipLauncher(), LocalWorkspaceParams(arg), shipId, body = body)
    words.firstOrNull() == "remote" && words.size == 3 && arg!!.contains(':') && words[2].isNotEmpty() -> dock.withShip(RemoteWorkspaceShipLauncher(),
      ConnectToRemoteWorkspace.Direct(arg.substringBeforeLast(':'), arg.substringAfterLast(':').toInt(), words[2]), shipId, body = body)
    words.firstOrNull() == "lobby" && words.size == 4 ->
      dock.withShip(RemoteWorkspaceShipLauncher(), ConnectToRemoteWorkspace.Lobby(listOf(arg!!), words[2], words[3]), shipId, body = body)
    words.firstOrNull() == "relay" && arg?.toIntOrNull() != null -> startLobbyRelay(arg.toInt()).use {
      println("lobby relay listening on port ${it.port}")
      awaitCancellation()
    }
    else -> {
      System.err.println(USAGE)
      return 2
    }
  }
  println("ship ended")
  return null
}

/** Performs one command on [ship] and prints its result and the ship's state after it. */
private suspend fun perform(ship: Ship, command: List<String>) {
  val name = command.first()
  val args = command.drop(1)
  if (name == "wait") return delay((args.firstOrNull()?.toLongOrNull() ?: 1) * 1000)
  val params: Map<String, Any?> = when (name) {
    "openFiles" -> mapOf("paths" to args)
    "withSupervisedState" -> mapOf(
      "supervisedShipParams" to SupervisedShipParams(ShipId(UID.random().id), "local", JsonObject(mapOf("path" to JsonPrimitive(".")))),
      "supervisorName" to args.getOrNull(0), "hostName" to args.getOrNull(1))
    else -> args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
  }
  val before = ship.state.value
  val result = runCatching { ship.perform(name, params).await() }
  println("$name -> ${result.getOrElse { "failed: $it" }}")
  val state = withTimeoutOrNull(500) { ship.state.drop(1).first() } ?: ship.state.value.takeIf { it != before } ?: ship.state.value
  println("state: ${state.map}")
}
