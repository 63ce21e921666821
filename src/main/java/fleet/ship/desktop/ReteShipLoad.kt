/*
 * Runs the supervised ship load inside withRete, which starts the chain that ends in
 * loadShipWithTimeout.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.kernel.Transactor
import fleet.kernel.rete.withRete
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reteShipLoad(
  transactor: Transactor,
  shipBundle: ShipBundle,
  userId: UserId,
  body: suspend CoroutineScope.() -> Unit,
) {
  withRete {
    supervisedShipLoad(shipBundle, userId, body)
  }
}
