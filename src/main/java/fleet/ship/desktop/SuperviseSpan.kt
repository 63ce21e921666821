package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.tracing.spannedScope
import kotlinx.coroutines.CoroutineScope

// Runs [body] for the frontend ship inside a "supervise" tracing span.
internal suspend fun CoroutineScope.superviseSpan(frontendShip: Ship, body: suspend CoroutineScope.(Ship) -> Unit) {
  // The span wraps the whole body, so its duration covers the entire supervised run of the ship.
  spannedScope("supervise") {
    body(frontendShip)
  }
}
