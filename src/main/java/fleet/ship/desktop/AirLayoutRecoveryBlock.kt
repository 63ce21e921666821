/*
 * Hands the suspend block unchanged to withAirLayoutRecovery and returns once it completes.
 */
package fleet.ship.desktop

import fleet.frontend.layout.recovery.withAirLayoutRecovery

import kotlinx.coroutines.CoroutineScope

internal suspend fun airLayoutRecoveryBlock(body: suspend CoroutineScope.() -> Unit): Unit = withAirLayoutRecovery(body)
