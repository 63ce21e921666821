// Stand-in for fleet.ship: the launcher interface the dock starts ships through, the local file-system daemon it hands them, and the local topology.
package fleet.ship

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.topology.*
import fleet.dock.api.*
import fleet.frontend.ApplicationEntity
import fleet.kernel.change
import fleet.rpc.client.proxy.ServiceProxy
import java.lang.reflect.InvocationHandler
import java.nio.file.FileSystem
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.KSerializer

interface TypedShipLauncher<P> {
  val shipType: ShipType
  val serializer: KSerializer<P>

  suspend fun withShip(shipParams: P, transientShipParams: Map<String, Any?>, shipId: ShipId, localFsd: LocalFsd, coordinatesResolution: CoordinatesResolution,
                       moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle, body: suspend CoroutineScope.(ship: Ship) -> Unit)
}

/** The local host's RPC engine: [invocationHandlerFactory] makes the handler serving a service id; [activeConnections]: the routes in use. */
class LocalRpcEngine(
  val serviceProxy: ServiceProxy,
  val invocationHandlerFactory: (serviceId: String) -> InvocationHandler,
  val activeConnections: MutableStateFlow<Set<String>> = MutableStateFlow(emptySet()),
)

/** The local file-system daemon: its host, the file system it shares, its route and its RPC engine. */
class LocalFsd(val localFsdHostId: HostId, val sharedFsdInstanceDeferred: Deferred<FileSystem>, val localFsdRoute: String, val localRpcEngine: LocalRpcEngine)

/** Registers the application's local services host with its OS as the [Filesystem] on [route]; runs [body] with [route] active and [serviceProxy] on the context. */
suspend fun <T> withLocalTopology(route: String, serviceProxy: ServiceProxy, invocationHandlerFactory: (serviceId: String) -> InvocationHandler,
                                  activeConnections: MutableStateFlow<Set<String>>, body: suspend CoroutineScope.() -> T): T {
  change {
    new(Filesystem) {
      it[Filesystem.HostIdAttr] = ApplicationEntity.single().localServicesHostId
      it[Filesystem.OsAttr] = OS(System.getProperty("os.name"))
      it[Filesystem.RouteAttr] = route
    }
  }
  activeConnections.update { it + route }
  try {
    return withContext(serviceProxy, body)
  }
  finally {
    activeConnections.update { it - route }
  }
}
