/*
 * Gets the scope passed on as frontendRpcScope from withSupervisor and hands it to
 * frontendRpcContext, together with the bundle, user and body.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.util.async.withSupervisor
import kotlinx.coroutines.CoroutineScope

internal suspend fun supervisedShipLoad(shipBundle: ShipBundle, userId: UserId, body: suspend CoroutineScope.() -> Unit) {
  withSupervisor { frontendRpcScope ->
    frontendRpcContext(frontendRpcScope = frontendRpcScope, shipBundle, userId, body)
  }
}
