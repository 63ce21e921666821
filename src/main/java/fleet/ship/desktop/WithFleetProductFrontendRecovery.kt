/*
 * Exposes the layout recovery wrapper under a product-specific name, as a function reference.
 */
package fleet.ship.desktop

import fleet.frontend.layout.recovery.withFleetLayoutRecovery

val withFleetProductFrontendRecovery = ::withFleetLayoutRecovery
