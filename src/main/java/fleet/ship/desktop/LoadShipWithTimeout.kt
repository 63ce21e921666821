/*
 * Loads frontend settings in a traced span, then waits up to 10 seconds for the workspace storage
 * snapshot, and only after both starts the user launch through sagaScope.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.kernel.sagaScope
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

suspend fun CoroutineScope.loadShipWithTimeout(shipBundle: ShipBundle, userId: UserId, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("load frontend ship") {
    loadFrontendSettings(shipBundle, this@loadShipWithTimeout, userId)
  }

  val timeout = 10.seconds
  // A null result means the timeout was hit, so error throws IllegalStateException and body never
  // runs.
  withTimeoutOrNull(timeout) {
    awaitWorkspaceStorageSnapshot()
  } ?: error("Workspace storage hasn't been loaded in $timeout. Something it terribly wrong.")

  sagaScope(UserLaunchScope(userId, body)::invoke)
}
