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

/**
 * Suspends until the frontend body completes; `body` receives the created ship.
 */
internal suspend fun FrontendLaunch(
  transientShipParams: Map<String, Any>,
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
  // Fails with a null-pointer exception unless the caller runs inside a ShipScope context element;
  // the window setup needs it.
  val shipScope = coroutineContext[ShipScope]!!
  // The same theme instance goes to both the window and withFrontend, so they agree on the dark
  // and light defaults.
  val theme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
  val skeleton = Skeleton.default()
  withFrontend(pluginsMode = pluginsMode,
               persistentMode = true,
               workspaceId = workspaceId,
               shipId = shipId,
               shipParams = shipParams,
               localFsd = localFsd,
               skeleton = skeleton,
               startingWindowId = windowId,
               shipExtensions = setOf(localWindowHeaderHeight.provides(60.dp)),
               forceReportLayout = !isEphemeral(transientShipParams),
               shell = frontendShell(),
               providePluginsFromClasspath = false,
               window = frontendWindow(shipParams, shipScope, shipId, host, localFsd, theme),
               panels = frontendPanels(shipParams),
               theme = theme,
               extraArgs = { _, ship ->
                 ShipLifecycleReports.workspaceLifecycleEvents(workspaceId.uid.id, isJVMTesting = false) {
                   pluginsInstallation.frontendPluginInstallation(FrontendPluginsMode.FollowWorkspace) {
                     AirShipLauncher.logger.debug("frontend started")

                     // Runs after plugin installation begins and before the watcher starts, so the
                     // workspace watcher and body see the startup change already applied.
                     change(frontendStartupChange)

                     // The watcher runs as a child of this scope and `use` ends it when `shipBody`
                     // returns or throws, so it cannot outlive the frontend body.
                     val watcher = launch(block = localWorkspaceWatcher(localWorkspaceDeferred))
                     watcher.use {
                       shipBody(body, ship)
                     }
                   }
                   // Reached only after the plugin installation block returns, that is, after the
                   // body and the watcher have finished.
                   AirShipLauncher.logger.debug("terminating frontend")
                 }
               })
}
