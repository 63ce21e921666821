/*
 * Starts the desktop launch chain by handing the ship bundle to withLoadedShip together with
 * SagaBody's invoke as the callback. The proxy, user, client, instruction set and body travel
 * onward through that callback.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.kernel.rebase.InstructionSet
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope

internal class LoadedShipBody(
  private val shipBundle: ShipBundle,
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // A new SagaBody is built on every call from the same stored fields.
    withLoadedShip(shipBundle, SagaBody(serviceProxy, userId, clientId, instructionSet, body)::invoke)
  }
}
