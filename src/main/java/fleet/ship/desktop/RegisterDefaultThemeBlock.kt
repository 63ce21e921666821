/*
 * Registers the default theme through a suspending extension on a coroutine scope.
 */
package fleet.ship.desktop

import fleet.frontend.theme.registerDefaultTheme
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.registerDefaultThemeBlock() {
  registerDefaultTheme()
}
