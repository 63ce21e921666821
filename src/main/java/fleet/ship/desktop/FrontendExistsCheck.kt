/*
 * Holds a reusable change block whose only action is calling frontendExists.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

internal val frontendExistsCheck: ChangeScope.() -> Unit = { frontendExists() }
