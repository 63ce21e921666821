/*
 * Runs the supplied activity to completion, then schedules the startup activity release. An
 * exception from the activity skips the release.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runStartupActivityThenRelease(performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit) {
  performUntilStartupBarrierIsReleasedActivity()
  scheduleStartupActivityRelease()
}
