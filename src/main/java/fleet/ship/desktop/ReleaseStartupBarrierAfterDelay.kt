package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Schedules the startup activity release after a fixed delay. */
internal suspend fun CoroutineScope.releaseStartupBarrierAfterDelay() {
  // Waits a fixed two seconds, whatever startup has done meanwhile.
  delay(2000L)
  scheduleStartupActivityRelease()
}
