/*
 * Refreshes the user entity for the stored user id from settings; UserLaunchScope runs this in a
 * launched job.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.frontend.user.updateUserEntityFromSettings
import kotlinx.coroutines.CoroutineScope

internal class UpdateUserFromSettings(private val userId: UserId) {
  suspend operator fun invoke(scope: CoroutineScope) {
    updateUserEntityFromSettings(userId)
  }
}
