package fleet.ship.desktop

import fleet.api.UserId
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles userId and body into the single callback handed to withRemoteKernelAndUser.
 */
internal class UserLaunchScope(
  private val userId: UserId,
  private val body: suspend CoroutineScope.() -> Unit
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    with(scope) {
      // the user entity is refreshed from settings in a job that lives alongside body
      launch { UpdateUserFromSettings(userId)(this) }.use(LaunchedBlock(body)::invoke)
    }
  }
}
