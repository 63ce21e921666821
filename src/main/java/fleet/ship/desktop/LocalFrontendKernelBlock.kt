/*
 * Runs a body inside a frontend kernel for the dock identity found in the coroutine context. When
 * not short-circuited, it runs over a remote client whose HTTP transport reaches the local
 * workspace; otherwise it runs in a direct frontend kernel view.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.common.commonInstructionSet
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.util.UID
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.localFrontendKernelBlock(
  shortCircuit: Boolean,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.() -> Unit,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
): Unit =
  with(coroutineContext[DockIdentity]!!) {
    val userId = UserId(UID.fromString(userId))
    if (!shortCircuit) {
      LocalWorkspaceShipLauncher.logger.info("📡📡📡 Remote frontend 📡📡📡")
      // A new random client id is made on each call.
      val clientId = ClientId(UID.random())
      // The local workspace transport is built in a child coroutine, so it can await the workspace
      // deferred while the HTTP transport is created without waiting.
      val transport: FleetTransportFactory = workspaceServerHttpTransport(clientId, async {
        localWorkspaceTransport(localWorkspaceDeferred)
      })
      withRemoteClientAndKernel(shipBundle, transport, userId, clientId, commonInstructionSet, body)
    } else {
      LocalWorkspaceShipLauncher.logger.info("🪗🪗🪗 Short circuited frontend 🪗🪗🪗")
      withFrontendKernelView(shipBundle, userId, body)
    }
  }
