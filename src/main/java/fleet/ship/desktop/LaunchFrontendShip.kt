package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.frontend.theme.DefaultThemeEntity
import fleet.supervisor.impl.ship.withSupervisorShip
import kotlinx.coroutines.CoroutineScope

/**
 * Takes DefaultThemeEntity.single(), so exactly one such entity must exist, and passes its
 * defaultTheme to the supervisor ship.
 */
internal suspend fun launchFrontendShip(frontendShip: Ship, body: suspend CoroutineScope.(Ship) -> Unit) {
  withSupervisorShip(frontendShip, DefaultThemeEntity.single().defaultTheme, body)
}
