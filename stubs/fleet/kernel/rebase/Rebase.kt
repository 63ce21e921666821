// Stand-in for the kernel's rebase layer: leader and follower middlewares, instruction sets and the remote kernel API.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.TransactorMiddleware

/** Turns a change into its instructions; here, the name of the change that is sent to peers. */
class InstructionEncoder(val instructionSet: InstructionSet) {
  fun encode(change: Any): String = "${instructionSet.name}:${change::class.java.name}"
}

class InstructionSet(val name: String) {
  fun encoder(): InstructionEncoder = InstructionEncoder(this)
}

/** The leader applies changes as they come. */
class LeaderTransactorMiddleware(val encoder: InstructionEncoder) : TransactorMiddleware {
  override fun ChangeScope.perform(change: ChangeScope.() -> Unit) = change()
}

/** A follower applies changes locally and hands their instructions on to the leader; here, to the trace log. */
class FollowerTransactorMiddleware(val encoder: InstructionEncoder) : TransactorMiddleware {
  override fun ChangeScope.perform(change: ChangeScope.() -> Unit) {
    change()
    logger.trace("to the leader: {}", encoder.encode(change))
  }

  private companion object {
    val logger = org.slf4j.LoggerFactory.getLogger(FollowerTransactorMiddleware::class.java)
  }
}

const val REMOTE_KERNEL_SERVICE_ID = "RemoteKernel"

/** The workspace kernel as a remote peer sees it. */
interface RemoteKernel {
  /** Joins the kernel as [clientId]; answers the workspace's description (its id and name, one per line). */
  suspend fun connect(clientId: String, userName: String): List<String>
}
