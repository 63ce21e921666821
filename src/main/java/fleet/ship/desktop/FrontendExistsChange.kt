/*
 * Forwards a change scope to frontendExists unchanged.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

internal fun frontendExistsChange(changeScope: ChangeScope) {
  frontendExists(changeScope)
}
