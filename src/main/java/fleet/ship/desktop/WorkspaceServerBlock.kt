/*
 * Builds the block run for each local workspace inside the workspace plugin installation. It waits
 * for publishing data, sets its authorizers to the waiting list, starts remoteFsdWorker in a child
 * coroutine, and then hands the workspace to cc.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.exists
import fleet.api.WorkspaceId
import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.waitForWorkspacePublishingData
import fleet.kernel.change
import fleet.net.HttpClientApi
import fleet.supervisor.impl.ship.remoteFsdWorker
import fleet.util.async.Consumed
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun workspaceServerBlock(
  pluginsInstallation: PluginInstallation,
  workspaceId: WorkspaceId,
  cc: suspend (LocalWorkspace) -> Consumed,
): suspend CoroutineScope.(LocalWorkspace) -> Consumed = { localWorkspace ->
  pluginsInstallation.workspacePluginInstallation {
    SupervisorShipLauncher.logger.info { "started local workspace server with id ${workspaceId} listening on ${localWorkspace.realAddress}" }
    val publishingWorkspaceData = waitForWorkspacePublishingData()
    change {
      // The entity can be retracted between the wait and this transaction, so the write is skipped
      // if it no longer exists.
      if (publishingWorkspaceData.exists()) {
        set(publishingWorkspaceData, WorkspacePublishingDataEntity.AuthorizersAttr, listOf(AuthorizerSpec.WaitingList))
      }
    }
    // The !! throws if the context holds no HttpClientApi.
    val job = launch { remoteFsdWorker(coroutineContext[HttpClientApi]!!) }
    // The Consumed value from cc becomes the block's result. The shutdown log runs only if cc
    // returns normally.
    job.use {
      cc(localWorkspace)
    }.also {
      SupervisorShipLauncher.logger.info { "shutting down workspace server with id ${workspaceId}" }
    }
  }
}
