// Stand-in for the frontend's join to a remote workspace kernel.
package fleet.frontend.core

import fleet.api.UserId
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.RemoteKernel
import fleet.rpc.client.ClientId
import fleet.rpc.client.proxy.serviceProxyOf
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import fleet.frontend.user.CurrentUserEntity
import fleet.kernel.change

private val log = KLoggers.logger<RemoteKernel>()

/**
 * Joins [remoteKernel] as [clientId] of [userName], records that user as the current one, then runs [body] with the kernel's ServiceProxy on the context.
 * When [checkAnswer], the kernel must answer a workspace id first.
 */
suspend fun withRemoteKernelAndUser(
  userId: UserId,
  clientId: ClientId,
  userName: String,
  remoteKernel: RemoteKernel,
  checkAnswer: Boolean,
  instructionSet: InstructionSet,
  body: suspend (CoroutineScope) -> Unit,
) {
  val workspace = remoteKernel.connect(clientId.uid.id, userName)
  if (checkAnswer) require(workspace.firstOrNull()?.let { runCatching { UID.fromString(it) }.isSuccess } == true) {
    "the remote kernel answered no workspace id: $workspace"
  }
  log.info { "user $userName (${userId.uid}) joined workspace ${workspace.firstOrNull()} as ${clientId.uid}, instructions ${instructionSet.name}" }
  change {
    new(CurrentUserEntity) {
      it[CurrentUserEntity.UserIdAttr] = userId
      it[CurrentUserEntity.NameAttr] = userName
    }
  }
  withContext(serviceProxyOf(remoteKernel) ?: EmptyCoroutineContext) { body(this) }
}
