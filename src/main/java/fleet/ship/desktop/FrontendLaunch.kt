/*
 * Starts a local desktop frontend and runs a caller-supplied body against its ship. runFrontend
 * configures withFrontend with the marketplace repository, a 60dp window header and a default
 * dark/light theme, and persists the ship unless the transient params mark it ephemeral. Its body
 * wraps everything in workspace lifecycle reporting and in frontend plugin installation that
 * follows the workspace. Inside that it runs the ship body alongside a child coroutine that
 * watches the pending workspace. FrontendLaunch is a suspend function object that starts a product
 * frontend instead and delegates the body to FrontendBlock.
 */
package fleet.ship.desktop

import androidx.compose.ui.unit.dp
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.isEphemeral
import fleet.dock.connectors.windowIdToReuse
import fleet.frontend.FrontendPluginsMode
import fleet.frontend.fus.ShipLifecycleReports
import fleet.frontend.ui.root.localWindowHeaderHeight
import fleet.kernel.change
import fleet.rpc.client.proxy.requireServiceProxy
import fleet.ship.LocalFsd
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import fleet.dock.connectors.PostInstall

internal suspend fun runFrontend(
  transientShipParams: Map<String, Any?>,
  pluginsMode: PluginConfigResolutionMode,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: LocalWorkspaceParams,
  localFsd: LocalFsd,
  host: HostId,
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit
) {
  requireServiceProxy()
  val windowId = transientShipParams.windowIdToReuse
  // The `!!` makes a ShipScope in the calling coroutine context a precondition; without one this
  // throws NullPointerException before any frontend work starts.
  val shipScope = coroutineContext[ShipScope]!!
  // One theme instance is passed to both airFrontendInit and defaultTheme, so app entity setup and
  // the frontend default use the same dark/light pair.
  val theme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
  val skeleton = Skeleton.default()
  // persistShip is the negation of isEphemeral, so ephemeral launches are not persisted. The
  // startup-barrier activity opens the workspace from the same shipParams that initAppEntities
  // receives.
  withFrontend(pluginsMode = pluginsMode,
               provideMarketplaceRepository = true,
               workspaceId = workspaceId,
               shipId = shipId,
               shipParams = shipParams,
               localFsd = localFsd,
               skeleton = skeleton,
               windowIdToReuse = windowId,
               compositionLocals = setOf(localWindowHeaderHeight.provides(60.dp)),
               persistShip = !isEphemeral(transientShipParams),
               withLayoutRecovery = ::airLayoutRecoveryBlock,
               isRemote = false,
               initAppEntities = airFrontendInit(shipParams, shipScope, shipId, host, localFsd, theme),
               performUntilStartupBarrierIsReleasedActivity = { initializeOpenWorkspace(shipParams) },
               defaultTheme = theme,
               body = { ship ->
                 ShipLifecycleReports.workspaceLifecycleEvents(workspaceId.uid.id, isJVMTesting = false) {
                   pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
                     AirShipLauncher.logger.debug("frontend started")

                     // This change runs before the watcher is launched, so it completes before
                     // workspace kernel changes begin.
                     change(frontendExistsCheck)

                     // The watcher runs as a child of this scope and `use` ends it when `runShipBody`
                     // returns or throws, so it cannot outlive the frontend body.
                     val watcher = launch { changeWorkspaceKernel(localWorkspaceDeferred) }
                     watcher.use {
                       runShipBody(it, ship, body)
                     }
                   }
                   // This is reached only after the plugin installation block returns normally. An
                   // exception from the ship body skips this log.
                   AirShipLauncher.logger.debug("terminating frontend")
                 }
               })
}

/**
 * Starts a sandboxed product frontend (no marketplace repository) with the default skeleton, then hands it to FrontendBlock
 * along with the plugin installation, the pending workspace and the post-install descriptor.
 */
internal class FrontendLaunch(
  private val pluginsMode: PluginConfigResolutionMode,
  private val host: HostId,
  private val workspaceId: WorkspaceId,
  private val shipId: ShipId,
  private val shipParams: Unit,
  private val localFsd: LocalFsd,
  private val pluginsInstallation: PluginInstallation,
  private val localWorkspaceDeferred: Deferred<LocalWorkspace>,
  private val postInstall: PostInstall,
  private val body: suspend CoroutineScope.(ship: Ship) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each invocation builds a fresh default skeleton, and the marketplace repository is turned
    // off, unlike in runFrontend.
    withFleetProductFrontend(
      pluginsMode = pluginsMode,
      provideMarketplaceRepository = false,
      frontendHostId = host,
      workspaceId = workspaceId,
      shipId = shipId,
      shipParams = shipParams,
      localFsd = localFsd,
      skeleton = Skeleton.default(),
      body = FrontendBlock(pluginsInstallation, localWorkspaceDeferred, postInstall, body)
    )
  }
}
