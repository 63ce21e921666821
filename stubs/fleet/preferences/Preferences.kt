// Stand-in for fleet.preferences: the product's switches, read from system properties.
package fleet.preferences

fun fleetProperty(name: String): String? = System.getProperty(name)

fun isFleetShortCircuitMode(): Boolean = fleetProperty("fleet.short.circuit")?.toBoolean() ?: true

fun isFleetTestMode(): Boolean = fleetProperty("fleet.test.mode")?.toBoolean() ?: false
