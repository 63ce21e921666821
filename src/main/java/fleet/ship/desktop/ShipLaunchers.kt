/*
 * Launches the three desktop ship types: local, air and remote. Each launcher decodes its params
 * with its own serializer and runs inside withShipContext, which gives the ship its own coroutine
 * name and its own startup barrier. withShipKernel builds the shared setup: a leader common
 * kernel, a PluginInstallation in short-circuit or separate mode, a server request connection, and
 * the host and workspace ids, all inside a saga scope. frontendBlock and WithShipBlock start the
 * workspace server as an async resource, so the frontend receives a Deferred LocalWorkspace and
 * runs while the server lives. FrontendBlock runs the post-install hooks inside the frontend's
 * plugin installation.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.frontend.FrontendPluginsMode
import fleet.kernel.StartupBarrier
import fleet.kernel.change
import fleet.kernel.plugins.withTransactor
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.sagaScope
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.UID
import fleet.util.async.Consumed
import fleet.util.async.async
import fleet.util.async.coroutineNameAppended
import fleet.util.async.resource
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withServerRequestDispatcher
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/** What a local workspace ship asks of its workspace. */
enum class LocalWorkspaceCommand { Open }

/** Runs [body] on [shipId]'s frontend context: its name, and a startup barrier of its own. */
private suspend fun withShipContext(shipId: ShipId, body: suspend CoroutineScope.() -> Unit) =
  withContext(coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job()), body)

/** A ship on a folder of this machine: its workspace server and its frontend. */
class LocalWorkspaceShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = logger<LocalWorkspaceShipLauncher>()
  }

  // The type name and serializer decode this launcher's params as LocalWorkspaceParams.
  // AirShipLauncher uses the same params type under the name "air".
  override val shipType: ShipType get() = ShipType("local")
  override val serializer: KSerializer<LocalWorkspaceParams> get() = LocalWorkspaceParams.serializer()

  override suspend fun withShip(shipParams: LocalWorkspaceParams, transientShipParams: Map<String, Any?>, shipId: ShipId, localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution, moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(ship: Ship) -> Unit) {
    logger.info { "starting local workspace ship on ${shipParams.path}" }
    // A new Job backs the StartupBarrier, so this ship's barrier is released on its own and not
    // through the caller's.
    withShipContext(shipId) {
      // LocalWorkspaceCommand.Open is the only value of that enum.
      withShipBody(shipBundle, coordinatesResolution, moduleLayerLoader, shipId, localFsd, LocalWorkspaceCommand.Open, transientShipParams,
                   shipParams, body)
    }
  }
}

/** A local workspace ship with Air's defaults, its plugins always sharing the common kernel. */
class AirShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = logger<AirShipLauncher>()
  }

  override val shipType: ShipType get() = ShipType("air")
  override val serializer: KSerializer<LocalWorkspaceParams> get() = LocalWorkspaceParams.serializer()

  override suspend fun withShip(shipParams: LocalWorkspaceParams, transientShipParams: Map<String, Any?>, shipId: ShipId, localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution, moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(ship: Ship) -> Unit) {
    logger.info { "starting Air on ${shipParams.path}" }
    withShipContext(shipId) {
      // The launch object is built from every withShip argument and then invoked with itself as
      // the receiver.
      with(AirShipLaunch(shipBundle, coordinatesResolution, moduleLayerLoader, shipId, localFsd, transientShipParams, shipParams, body)) {
        invoke()
      }
    }
  }
}

/** A frontend on a workspace served elsewhere, reached directly or through the lobby. */
class RemoteWorkspaceShipLauncher : TypedShipLauncher<ConnectToRemoteWorkspace> {
  companion object {
    /**
     * The address provider, address logging and lobby transport handler in RemoteSession also log
     * through this logger.
     */
    val logger: KLogger = logger<RemoteWorkspaceShipLauncher>()
  }

  override val shipType: ShipType get() = ShipType("remote")
  override val serializer: KSerializer<ConnectToRemoteWorkspace> get() = ConnectToRemoteWorkspace.serializer()

  override suspend fun withShip(shipParams: ConnectToRemoteWorkspace, transientShipParams: Map<String, Any?>, shipId: ShipId, localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution, moduleLayerLoader: ModuleLayerLoader, shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(ship: Ship) -> Unit) {
    logger.info { "connecting to remote workspace ${shipParams.workspaceId}" }
    withShipContext(shipId) {
      with(WithShipBlock(shipParams, shipId, shipBundle, localFsd, transientShipParams, coordinatesResolution, moduleLayerLoader, body)) {
        launchShip()
      }
    }
  }
}

/** Air's workspace server, as a resource that lives while its consumer runs. */
internal class ShipResourceLambda(
  private val shipId: ShipId,
  private val workspaceId: WorkspaceId,
  private val localFsd: LocalFsd,
  private val pluginConfigResolutionMode: PluginConfigResolutionMode,
  private val dockId: HostId,
  private val shipBundle: ShipBundle,
  private val localWorkspace: LocalConnection,
  private val pluginsInstallation: PluginInstallation,
) : suspend (CoroutineScope, suspend (LocalWorkspace) -> Consumed) -> Consumed {
  /**
   * Forwards every field and the consumer cc unchanged, so the server's lifetime is bounded by how
   * long cc runs.
   */
  override suspend fun invoke(scope: CoroutineScope, cc: suspend (LocalWorkspace) -> Consumed): Consumed =
    launchInShipContext(shipId, workspaceId, localFsd, pluginConfigResolutionMode, dockId, shipBundle, localWorkspace, pluginsInstallation, cc)
}

/** Air's frontend, started on the workspace as soon as it is there. */
internal class ShipUseLambda(
  private val shipId: ShipId,
  private val workspaceId: WorkspaceId,
  private val shipBundle: ShipBundle,
  private val transientShipParams: Map<String, Any?>,
  private val pluginConfigResolutionMode: PluginConfigResolutionMode,
  private val shipParams: LocalWorkspaceParams,
  private val localFsd: LocalFsd,
  private val dockId: HostId,
  private val pluginsInstallation: PluginInstallation,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope, Deferred<LocalWorkspace>) -> Unit {
  /**
   * isShortCircuited is fixed to true. This matches the ShortCircuit plugin mode that
   * withShipKernel builds when shortCircuit is true.
   */
  override suspend fun invoke(scope: CoroutineScope, localWorkspaceDeferred: Deferred<LocalWorkspace>) =
    launchFrontend(shipId, workspaceId, shipBundle, transientShipParams, pluginConfigResolutionMode, shipParams, localFsd, dockId,
                   isShortCircuited = true, pluginsInstallation, localWorkspaceDeferred, body)
}

/** Runs [body] with a common kernel, the ship's plugin installation and the dock's host id, in a saga scope. */
private suspend fun withShipKernel(
  shipId: ShipId,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  shortCircuit: Boolean,
  body: suspend CoroutineScope.(PluginInstallation, LocalConnection, HostId, WorkspaceId) -> Unit,
) {
  // The dock's module layer loader is optional. When it is null, workspacePluginInstallation falls
  // back to the first of shipModuleLayers, which here is shipBundle.moduleLayer.
  val dockModuleLayerLoader = coroutineContext[dockModuleLayerLoaderKey]?.value
  // The leader middleware makes this the common kernel. Frontend kernels are opened as followers
  // over the same commonInstructionSet, as in WithShipBlock.
  withTransactor(LeaderTransactorMiddleware(commonInstructionSet.encoder())) { commonKernel ->
    val mode = if (shortCircuit) PluginInstallation.Mode.ShortCircuit(commonKernel) else PluginInstallation.Mode.Separate
    // async follows shortCircuit, but the field is read only in the ShortCircuit branch of
    // workspacePluginInstallation. The Separate branch always passes async = true.
    val installation = PluginInstallation(mode, coordinatesResolution, moduleLayerLoader, dockModuleLayerLoader, listOf(shipBundle.moduleLayer), shortCircuit)
    // The dispatcher's connection is handed to body as the LocalConnection that
    // launchInShipContext serves.
    withServerRequestDispatcher { connection ->
      sagaScope {
        // If the coroutine context has no DockIdentity, requireNotNull throws an
        // IllegalArgumentException with this message.
        val dockIdentity = requireNotNull(coroutineContext[DockIdentity]) { "no DockIdentity on coroutine context" }
        // The workspace id reuses the ship id's UID, so shipId.id must be text that UID.fromString
        // accepts.
        body(installation, connection, HostId(UID.fromString(dockIdentity.hostId)), WorkspaceId(UID.fromString(shipId.id)))
      }
    }
  }
}

/** The supervisor's frontend: its workspace server, then the frontend with the FUS APIs, handing on the supervisor's ship. */
internal fun frontendBlock(
  shipId: ShipId,
  shipBundle: ShipBundle,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  localFsd: LocalFsd,
  shipParams: SupervisorShipParams,
  body: suspend CoroutineScope.(Ship) -> Unit,
): suspend CoroutineScope.() -> Unit = {
  withShipKernel(shipId, shipBundle, coordinatesResolution, moduleLayerLoader, shortCircuit = true) { installation, connection, host, workspaceId ->
    val pluginsMode = PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
    // Making the resource async lets the frontend start before the server is up; it gets the
    // server through localWorkspaceDeferred. The server is scoped to the use block.
    resource { cc ->
      launchInShipContext(shipId, workspaceId, localFsd, pluginsMode, host, shipBundle, connection, installation, cc)
    }.async().use { localWorkspaceDeferred ->
      runFusFrontend(shipParams, shipBundle, pluginsMode, host, workspaceId, shipId, localFsd, installation, localWorkspaceDeferred) { ship ->
        change(::frontendExistsChange)
        launchFrontendShip(ship, body)
      }
    }
  }
  SupervisorShipLauncher.logger.debug("workspace server terminated")
}

/** The post-install ship: its workspace server, and a frontend of its own kernel that runs the hooks of [postInstall]. */
internal fun WithShipBlock(
  shipId: ShipId,
  coordinatesResolution: CoordinatesResolution,
  moduleLayerLoader: ModuleLayerLoader,
  shipBundle: ShipBundle,
  localFsd: LocalFsd,
  shipParams: Unit,
  postInstall: PostInstall,
  body: suspend CoroutineScope.(Ship) -> Unit,
): suspend CoroutineScope.() -> Unit = {
  withShipKernel(shipId, shipBundle, coordinatesResolution, moduleLayerLoader, shortCircuit = false) { installation, connection, host, workspaceId ->
    val pluginsMode = PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
    // This is the same server setup as in frontendBlock, but withShipKernel ran with shortCircuit
    // = false, so each side installs its own plugin layers.
    resource { cc ->
      launchInShipContext(shipId, workspaceId, localFsd, pluginsMode, host, shipBundle, connection, installation, cc)
    }.async().use { localWorkspaceDeferred ->
      withTransactor(FollowerTransactorMiddleware(commonInstructionSet.encoder())) {
        // The follower transactor gives this frontend a kernel of its own, separate from the
        // common leader. FrontendLaunch carries postInstall through to the frontend body.
        withFusApis(FrontendLaunch(pluginsMode, host, workspaceId, shipId, shipParams, localFsd, installation, localWorkspaceDeferred, postInstall, body))
      }
    }
  }
}

/** The post-install frontend's body: with the frontend's plugins installed, run the hooks and quit, then hand on the ship. */
internal class FrontendBlock(
  private val pluginsInstallation: PluginInstallation,
  private val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  private val postInstall: PostInstall,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
) : suspend (CoroutineScope, Ship) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, ship: Ship) {
    // frontendPluginInstallation waits for the applied plugins configuration and for
    // waitForPlugins before running this block. The hooks therefore see the frontend's plugins
    // loaded.
    pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
      // The hooks run to completion before the ship is handed on. If they throw, body is never
      // called, and the frontend plugins are still unloaded in frontendPluginInstallation's
      // finally block.
      FrontendPostInstallAndQuit(localWorkspaceDeferred, postInstall)(this)
      body(ship)
    }
  }
}
