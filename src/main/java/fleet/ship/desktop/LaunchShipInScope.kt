/*
 * Gives loadShipWithTimeout a fresh ship scope from withCoroutineScope and suspends until that
 * load returns.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.util.async.withCoroutineScope
import kotlinx.coroutines.CoroutineScope

suspend fun launchShipInScope(shipBundle: ShipBundle, userId: UserId, body: suspend CoroutineScope.() -> Unit) {
  withCoroutineScope { shipScope ->
    shipScope.loadShipWithTimeout(shipBundle, userId, body)
  }

}
