/*
 * Launches the singleton supervisor ship. withShip checks the ship id, then runs the block that
 * frontendBlock builds from all launch inputs and the caller's body. That block runs inside a
 * context with an extended coroutine name and a fresh StartupBarrier, and withShip returns once it
 * finishes.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.supervisorShipId
import fleet.kernel.StartupBarrier
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.logger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

class SupervisorShipLauncher : TypedShipLauncher<SupervisorShipParams> {
  companion object {
    val logger = logger<SupervisorShipLauncher>()
  }

  override val shipType: ShipType get() = SupervisorShipParams.type
  override val serializer: KSerializer<SupervisorShipParams> = SupervisorShipParams.serializer()

  override suspend fun withShip(
    shipParams: SupervisorShipParams,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit) {

    // Any other id throws IllegalArgumentException before anything is logged or started.
    require(shipId == supervisorShipId) { "Supervisor is a singleton and can only be launched with id $supervisorShipId" }

    logger.info { "starting frontend with $shipParams" }

    // Job() has no parent, so the barrier's job is separate from this coroutine's job. withContext
    // suspends until the frontend block and all its children complete.
    withContext(coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job()),
                frontendBlock(
                  shipId,
                  shipBundle,
                  coordinatesResolution,
                  moduleLayerLoader,
                  localFsd,
                  shipParams,
                  body
                )
    )

    // Reached only on normal completion; an exception from withContext skips this log.
    logger.debug("ship terminated")
  }
}
