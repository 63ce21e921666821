package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.UserId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.DirectAccessAddress
import fleet.common.WorkspaceEntity
import fleet.common.commonInstructionSet
import fleet.common.currentWorkspace
import fleet.common.directAccessAddress
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.isEphemeral
import fleet.dock.connectors.windowIdToReuse
import fleet.frontend.FrontendPluginsMode
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.transactor
import fleet.net.HttpClientApi
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.relay.ClientTransportHandler
import fleet.util.UID
import fleet.util.async.use
import fleet.util.modules.ModuleInfo
import fleet.workspace.LocalWorkspace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the connection to a workspace learnt: the address it can be reached on from now on, if any. */
data class PermanentConnectionState(val address: String?)

/** Points later connections at the address that a connection state carries. */
internal fun addressConnectionHandler(addressFlow: MutableStateFlow<String>): (PermanentConnectionState) -> Unit = { state ->
  state.address?.let { addressFlow.value = it }
}

/** The address that [clientId] connects to next. */
internal fun addressProvider(addressFlow: MutableStateFlow<String>, clientId: ClientId): suspend () -> String = {
  addressFlow.value.also { RemoteWorkspaceShipLauncher.logger.debug { "client ${clientId.uid} connects to $it" } }
}

/** Ends the ship when the lobby ends its session. */
internal fun shipTransportHandler(shipScope: ShipScope, shipId: ShipId): ClientTransportHandler = ClientTransportHandler {
  RemoteWorkspaceShipLauncher.logger.info { "lobby session of $shipId ended" }
  // A ship already gone from the scope is left alone.
  shipScope.ships.value[shipId]?.handle?.shutdown()
}

/** The skeleton named by the `skeleton` extra param, the default one when there is none. */
internal fun prepareSkeleton(name: String?): Skeleton =
  name?.let { Skeleton.entries.first { skeleton -> skeleton.name.equals(it, ignoreCase = true) } } ?: Skeleton.default()

/** "host:port" of the local workspace server, once it is up. */
internal suspend fun localWorkspaceTransport(localWorkspaceDeferred: Deferred<LocalWorkspace>): String =
  localWorkspaceDeferred.await().realAddress.let { "${it.hostString}:${it.port}" }

/** A direct transport to the local workspace server at [address]. */
internal suspend fun workspaceServerHttpTransport(clientId: ClientId, address: Deferred<String>): FleetTransportFactory {
  // The transport needs the HTTP engine from the context, and without it this throws
  // IllegalStateException.
  val httpClientApi = coroutineContext[HttpClientApi] ?: error("must have an HttpClientApi in coroutine context")
  // The address is awaited once into a private flow that nothing else writes, so this transport
  // always connects to that one address.
  return ktorTransportFactory(httpClientApi.httpClientEngine(), addressProvider(MutableStateFlow(address.await()), clientId))
}

/** The remote client: a service proxy over [transport] on the frontend's kernel, then the loaded ship. */
internal fun remoteClientBlock(
  clientId: ClientId,
  transport: FleetTransportFactory,
  shipBundle: ShipBundle,
  userId: UserId,
  instructionSet: InstructionSet,
  body: suspend CoroutineScope.() -> Unit,
): suspend CoroutineScope.(Transactor) -> Unit = {
  ServiceProxy(transport, clientId).use { serviceProxy ->
    withContext(serviceProxy) {
      LoadedShipBody(shipBundle, serviceProxy, userId, clientId, instructionSet, body)(this)
    }
  }
}

/** A remote ship's session: the remote client and kernel, the workspace it shows, and its frontend with the FUS APIs. */
internal suspend fun shipSessionBlock(
  shipParams: ConnectToRemoteWorkspace,
  dockIdentity: DockIdentity,
  shipBundle: ShipBundle,
  transport: FleetTransportFactory,
  clientId: ClientId,
  updateConnectionHandler: ((PermanentConnectionState) -> Unit)?,
  resolvedPlugins: PluginConfigResolutionMode,
  dockHost: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  localFsd: fleet.ship.LocalFsd,
  skeleton: Skeleton,
  transientShipParams: Map<String, Any?>,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  dockModuleLayerLoader: (Any.(Set<ModuleInfo>) -> ModuleLayer)?,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // userId must be UID text, or UID.fromString throws before the client starts.
  val userId = UserId(UID.fromString(dockIdentity.userId))
  withRemoteClientAndKernel(shipBundle, transport, userId, clientId, commonInstructionSet) {
    change {
      // A new workspace entity is made on every session. Only a Direct connection records the
      // address it reached, and any other leaves it null.
      new(WorkspaceEntity) {
        it[WorkspaceEntity.WorkspaceIdAttr] = workspaceId
        it[WorkspaceEntity.HostIdAttr] = dockHost
        it[WorkspaceEntity.DirectAccessAddressAttr] = (shipParams as? ConnectToRemoteWorkspace.Direct)?.let { direct ->
          DirectAccessAddress(direct.host, direct.port)
        }
      }
    }
    // the address the workspace publishes is where later connections go
    val addresses = launch {
      // distinctUntilChanged reports each new address once. A missing address is reported as null,
      // which addressConnectionHandler ignores.
      transactor().db.version.map { currentWorkspace()?.directAccessAddress }.distinctUntilChanged().collect { address ->
        updateConnectionHandler?.invoke(PermanentConnectionState(address?.let { "${it.ip}:${it.port}" }))
      }
    }
    // Separate mode is used because frontend and workspace run on different kernels, so the
    // frontend installs its own layers.
    val installation = PluginInstallation(PluginInstallation.Mode.Separate, coordinatesResolution, moduleLayerLoader, dockModuleLayerLoader,
                                          listOf(shipBundle.moduleLayer), false)
    addresses.use {
      withFusApis {
        // The frontend's plugins follow the workspace's configuration.
        withFleetProductFrontend(pluginsMode = resolvedPlugins,
                                 provideMarketplaceRepository = true,
                                 frontendHostId = dockHost,
                                 workspaceId = workspaceId,
                                 shipId = shipId,
                                 shipParams = shipParams,
                                 localFsd = localFsd,
                                 skeleton = skeleton,
                                 windowIdToReuse = transientShipParams.windowIdToReuse,
                                 persistShip = !isEphemeral(transientShipParams),
                                 isRemote = true) { ship ->
          installation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) { body(ship) }
        }
      }
    }
  }
}
