/*
 * Runs the launch chain inside sagaScope, passing RemoteKernelSetup's invoke as the block so that
 * remote kernel setup and the body follow from it.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.kernel.sagaScope
import fleet.kernel.rebase.InstructionSet
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope

internal class SagaBody(
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // The five stored values are forwarded unchanged to RemoteKernelSetup.
    sagaScope(RemoteKernelSetup(serviceProxy, userId, clientId, instructionSet, body)::invoke)
  }
}
