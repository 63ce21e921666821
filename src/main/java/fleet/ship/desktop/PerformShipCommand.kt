/*
 * Runs a named ship command by finding its handler and passing it the params, logging any failure
 * before rethrowing it.
 */
package fleet.ship.desktop

import fleet.common.ship.findShipCommandHandler
import fleet.kernel.waitForNotNull
import fleet.util.async.catching

suspend fun performShipCommand(command: String, params: Map<String, Any?>): Any? {
  catching {
    Frontend.logger.trace { "Execute $command with params $params" }
    waitForNotNull {
      findShipCommandHandler(command)
    }.perform(params)
  }.onFailure { exception ->
    Frontend.logger.error(exception, "ShipCommandHandler for command '$command' with params '$params' failed with Exception")
  }.let {
    // getOrThrow returns the handler's result, or rethrows the failure that was logged just above.
    return it.getOrThrow()
  }
}
