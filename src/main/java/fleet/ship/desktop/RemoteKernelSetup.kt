/*
 * Connects the launch body to the remote kernel for one user. It reads the user name from settings
 * and builds a RemoteKernel proxy on the workspace route with the remote kernel service id. It
 * then passes these to withRemoteKernelAndUser along with UserLaunchScope's invoke as the callback
 * that carries the body.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.api.topology.WORKSPACE_ROUTE
import fleet.frontend.core.withRemoteKernelAndUser
import fleet.frontend.user.userNameFromSettingsOrDefault
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.REMOTE_KERNEL_SERVICE_ID
import fleet.kernel.rebase.RemoteKernel
import fleet.preferences.isFleetTestMode
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope

internal class RemoteKernelSetup(
  private val serviceProxy: ServiceProxy,
  private val userId: UserId,
  private val clientId: ClientId,
  private val instructionSet: InstructionSet,
  private val body: suspend CoroutineScope.() -> Unit
) {
  suspend operator fun invoke(scope: CoroutineScope, parentScope: CoroutineScope) {
    // The user name is read once per call, before the kernel connection is set up.
    val userName = userNameFromSettingsOrDefault()
    // The flag after the proxy is false in fleet test mode and true otherwise.
    withRemoteKernelAndUser(
      userId,
      clientId,
      userName,
      serviceProxy.proxy(
        remoteApiDescriptor<RemoteKernel>(),
        WORKSPACE_ROUTE,
        REMOTE_KERNEL_SERVICE_ID
      ),
      !isFleetTestMode(),
      instructionSet,
      UserLaunchScope(userId, body)::invoke
    )
  }
}
