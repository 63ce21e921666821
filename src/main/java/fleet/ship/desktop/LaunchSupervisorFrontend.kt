package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.kernel.change
import fleet.util.async.use
import fleet.workspace.LocalWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

// Runs the supervisor body for the frontend ship while a job for the local workspace runs alongside it.
internal suspend fun CoroutineScope.launchSupervisorFrontend(
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  frontendShip: Ship,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  SupervisorShipLauncher.logger.debug("launched supervisor frontend")

  // Recorded before the workspace job starts, so observers see the workspace as launched before
  // any workspace work begins.
  change {
    shared(LaunchedWorkspaceChange, Unit)
  }

  // The workspace job is a child of this scope; use ties its lifetime to the supervise body.
  launch {
    changeWorkspaceKernel(localWorkspaceDeferred)
  }.use {
    superviseSpan(frontendShip, body)
  }
}
