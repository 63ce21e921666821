/*
 * Exposes the same layout recovery function under a second name, as a function reference.
 */
package fleet.ship.desktop

import fleet.frontend.layout.recovery.withFleetLayoutRecovery

val withFrontendRecovery = ::withFleetLayoutRecovery
