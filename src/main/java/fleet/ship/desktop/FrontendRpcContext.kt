/*
 * Runs the ship launch under the frontend RPC scope: the given scope is wrapped in a FlowScope
 * context element and launchShipInScope runs under it.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.rpc.core.FlowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun frontendRpcContext(
  frontendRpcScope: CoroutineScope,
  shipBundle: ShipBundle,
  userId: UserId,
  body: suspend CoroutineScope.() -> Unit,
) {
  withContext(FlowScope(frontendRpcScope)) {
    launchShipInScope(shipBundle, userId, body)
  }
}
