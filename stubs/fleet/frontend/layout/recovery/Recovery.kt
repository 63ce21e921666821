// Stand-in for the frontend's layout recovery: a start that fails with a saved layout is run again without it.
package fleet.frontend.layout.recovery

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.slf4j.LoggerFactory

/** Recovers the whole layout: windows with their tab groups, tabs and views. */
suspend fun withFleetLayoutRecovery(body: suspend CoroutineScope.() -> Unit) = recovering(body) { WindowEntity.all() + windowContent() }

/** Recovers what the windows show (tab groups, tabs, views) and keeps the windows. */
suspend fun withAirLayoutRecovery(body: suspend CoroutineScope.() -> Unit) = recovering(body) { windowContent() }

private fun windowContent(): List<Entity> = TabGroupEntity.all() + TabEntity.all() + ViewEntity.all()

/** Runs [body]; if it fails while a saved layout exists, drops that layout and runs [body] once more. */
private suspend fun recovering(body: suspend CoroutineScope.() -> Unit, layout: () -> List<Entity>) {
  try {
    coroutineScope(body)
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Exception) {
    if (change { layout().onEach { delete(it) } }.isEmpty()) throw e
    LoggerFactory.getLogger("fleet.frontend.layout.recovery").warn("start failed; retrying without the saved layout", e)
    coroutineScope(body)
  }
}
