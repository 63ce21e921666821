/*
 * Runs a frontend by nesting scopes around runFrontend: a logging context keyed by the ship id and
 * workspace uid, captured local settings, local storage under the "frontend" prefix, a frontend
 * kernel block, and withFusApis. The caller's body is passed through unchanged to runFrontend, and
 * the function returns only after the whole nest finishes.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.withCapturedLocalSettings
import fleet.ship.LocalFsd
import fleet.util.logging.slf4j.FleetMDC
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

suspend fun launchFrontend(
  shipId: ShipId,
  workspaceId: WorkspaceId,
  shipBundle: ShipBundle,
  transientShipParams: Map<String, Any?>,
  pluginsMode: PluginConfigResolutionMode,
  shipParams: LocalWorkspaceParams,
  localFsd: LocalFsd,
  host: HostId,
  isShortCircuited: Boolean,
  pluginsInstallation: PluginInstallation,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // Every nested step below runs inside this coroutine context, which is built from the ship id
  // and the workspace uid.
  withContext(FleetMDC.forFrontend(shipId.id, workspaceId.uid.id)) {
    @Suppress("PropagateThread")
    withCapturedLocalSettings {
      LocalStorage.withPrefix("frontend") {
        // The kernel block and runFrontend both receive the same localWorkspaceDeferred.
        localFrontendKernelBlock(shortCircuit = isShortCircuited,
                                localWorkspaceDeferred = localWorkspaceDeferred,
                                shipBundle = shipBundle, body = {
          withFusApis {
            runFrontend(shipId = shipId,
                        workspaceId = workspaceId,
                        transientShipParams = transientShipParams,
                        pluginsMode = pluginsMode,
                        shipParams = shipParams,
                        localFsd = localFsd,
                        host = host,
                        pluginsInstallation = pluginsInstallation,
                        localWorkspaceDeferred = localWorkspaceDeferred,
                        body = body)
          }
        })
      }
    }
  }
  // This line is reached only after withContext returns normally, so an exception thrown inside
  // skips it.
  AirShipLauncher.logger.debug("frontend terminated")
}
