/*
 * Runs the supplied body with the given ship as its argument, in the caller's coroutine scope.
 */
package fleet.ship.desktop

import fleet.dock.api.Ship

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.runShipBody(job: Job, ship: Ship, body: suspend CoroutineScope.(Ship) -> Unit): Unit = body(ship)
