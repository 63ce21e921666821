/*
 * Starts a workspace server on the local host with a fixed set of options and hands the caller's
 * continuation to workspaceServerBlock together with the plugin installation.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.LocalFsd
import fleet.util.NetUtils
import fleet.util.async.Consumed
import fleet.workspace.LocalConnection
import fleet.workspace.LocalWorkspace
import fleet.workspace.withWorkspaceServer

/**
 * The port is read from the fleet.workspace.port system property and falls back to 0 when the
 * property is absent or not an integer, so -Dfleet.workspace.port=abc gives 0. The host argument
 * becomes self, while the listen address here is always NetUtils.localHost().
 */
internal suspend fun launchWorkspaceServer(
  localFsd: LocalFsd,
  pluginsMode: PluginConfigResolutionMode,
  host: HostId,
  workspaceId: WorkspaceId,
  shipBundle: ShipBundle,
  localConnection: LocalConnection,
  pluginsInstallation: PluginInstallation,
  cc: suspend (LocalWorkspace) -> Consumed,
) = withWorkspaceServer(
  resolutionMode = pluginsMode,
  logLifecycle = true,
  host = NetUtils.localHost(),
  port = System.getProperty("fleet.workspace.port")?.toIntOrNull() ?: 0,
  fsd = localFsd.sharedFsdInstanceDeferred,
  self = host,
  id = workspaceId,
  vmOptions = null,
  shipBundle = shipBundle,
  ij = productionLobbyAddress,
  clientConnection = localConnection,
  body = workspaceServerBlock(pluginsInstallation, workspaceId, cc)
)
