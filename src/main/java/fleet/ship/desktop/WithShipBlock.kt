/*
 * Starts a frontend ship session for a remote workspace. It reads the dock identity, ship scope
 * and HTTP client from the coroutine context, then builds a transport that either dials a
 * host:port directly or goes through a relay lobby. It chooses how plugin configuration is
 * resolved and runs shipSessionBlock under a logging context tagged with the ship and workspace
 * ids. The caller's body is handed on to shipSessionBlock.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.codecache.ModuleLayerLoader
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.frontend.auth.clientAuthorizationFlow
import fleet.net.HttpClientApi
import fleet.preferences.fleetProperty
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.relay.productionLobbyAddress
import fleet.rpc.relay.relayClientTransportFactory
import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.util.logging.slf4j.FleetMDC
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Holds everything one launch needs; launchShip combines these fields with values taken from the
 * caller's coroutine context.
 */
internal class WithShipBlock(
  private val shipParams: ConnectToRemoteWorkspace,
  private val shipId: ShipId,
  private val shipBundle: ShipBundle,
  private val localFsd: LocalFsd,
  private val transientShipParams: Map<String, Any?>,
  private val coordinatesResolution: CoordinatesResolution,
  private val moduleLayerLoader: ModuleLayerLoader,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
) {
  suspend fun CoroutineScope.launchShip() {
    // DockIdentity and ShipScope must be in the caller's context, because the non-null assertions
    // throw if either is absent.
    val dockIdentity = coroutineContext[DockIdentity]!!
    val shipScope = coroutineContext[ShipScope]!!
    // Unlike the entries above, this loader is optional and a null value is passed on to the
    // session unchanged.
    val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
    val workspaceId = WorkspaceId(UID.fromString(shipParams.workspaceId))
    val dockHost = HostId(UID.fromString(dockIdentity.hostId))

    // A fresh random id is made for each launch and used both by the transport (address provider
    // or relay auth) and by the session.
    val clientId = ClientId(UID.random())
    val httpClientApi: HttpClientApi = coroutineContext[HttpClientApi] ?: error("must have an HttpClientApi in coroutine context")
    // Only the Direct branch sets this, so it stays null for Lobby connections.
    var updateConnectionHandler: ((PermanentConnectionState) -> Unit)? = null
    val transport: FleetTransportFactory = when (shipParams) {
      is ConnectToRemoteWorkspace.Direct -> {
        // Port 8080 on host a gives "a:8080". The connection handler and the address provider
        // share this one flow.
        val addressFlow = MutableStateFlow("${shipParams.host}:${shipParams.port}")
        updateConnectionHandler = addressConnectionHandler(addressFlow)
        ktorTransportFactory(httpClientApi.httpClientEngine(), addressProvider(addressFlow, clientId))
      }
      is ConnectToRemoteWorkspace.Lobby -> {
        val regionUrlMapper = requireRegionUrlMapper()
        relayClientTransportFactory(
          clientEngine = httpClientApi.httpClientEngine(),
          client = httpClientApi.httpClient(),
          remoteWebsocketServerAddress = (shipParams.lobbyAddress ?: productionLobbyAddress).map(regionUrlMapper),
          thumbprint = JWKThumbprint(shipParams.sessionThumbprint),
          authClientId = clientId,
          clientTokenFlow = clientAuthorizationFlow(),
          clientTransportHandler = shipTransportHandler(shipScope, shipId),
        )
      }
    }

    // an explicitly configured resolved plugins file takes precedence over the settings
    val resolvedPluginsPath = fleetProperty("fleet.custom.resolved-plugins-configuration.path")
    // Errors from reading the file or decoding its JSON are not caught here and end the launch.
    val resolvedPlugins: PluginConfigResolutionMode = if (resolvedPluginsPath != null) {
      PluginConfigResolutionMode.Resolved(
        Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(resolvedPluginsPath).toFile().readText())
      )
    }
    else {
      PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
    }

    // If the extra map has no "skeleton" key, prepareSkeleton receives null.
    val skeleton = prepareSkeleton(shipParams.extra["skeleton"])

    val newMDC = FleetMDC.forFrontend(shipId.id, workspaceId.uid.id)

    // The frontend MDC applies only while the session block runs.
    withContext(newMDC) {
      shipSessionBlock(
        shipParams,
        dockIdentity,
        shipBundle,
        transport,
        clientId,
        updateConnectionHandler,
        resolvedPlugins,
        dockHost,
        workspaceId,
        shipId,
        localFsd,
        skeleton,
        transientShipParams,
        coordinatesResolution,
        moduleLayerLoader,
        dockModuleLayerLoader,
        body,
      )
    }

    // Reached only when shipSessionBlock returns normally, not when it throws.
    RemoteWorkspaceShipLauncher.logger.debug("frontend terminated")
  }
}
