/*
 * Runs the stored suspending body with the given coroutine scope as its receiver.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class LaunchedBlock(private val body: suspend CoroutineScope.() -> Unit) {
  suspend operator fun invoke(scope: CoroutineScope, job: Job): Unit = with(scope) {
    body()
  }
}
