// Stand-in for the supervisor's remote side: its ship and the worker that serves the file-system daemon to remote peers.
package fleet.supervisor.impl.ship

import fleet.dock.api.Ship
import fleet.net.HttpClientApi
import fleet.themes.DefaultTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope

/** Serves the file-system daemon to remote peers until cancelled; no remote peer reaches it here. */
suspend fun remoteFsdWorker(httpClientApi: HttpClientApi): Nothing = awaitCancellation()

/** Runs [body] with the supervisor's ship: [frontendShip]'s commands and state, with [defaultTheme] in its meta. */
suspend fun withSupervisorShip(frontendShip: Ship, defaultTheme: DefaultTheme, body: suspend CoroutineScope.(Ship) -> Unit) {
  val ship = object : Ship by frontendShip {
    override val meta: Map<String, Any> = frontendShip.meta + ("defaultTheme" to defaultTheme)
  }
  coroutineScope { body(ship) }
}
