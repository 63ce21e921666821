/*
 * Runs the given coroutine body inside withFleetLayoutRecovery and adds nothing else.
 */
package fleet.ship.desktop

import fleet.frontend.layout.recovery.withFleetLayoutRecovery
import kotlinx.coroutines.CoroutineScope

internal suspend fun recoverFleetLayout(body: suspend CoroutineScope.() -> Unit) {
  withFleetLayoutRecovery(body)
}
