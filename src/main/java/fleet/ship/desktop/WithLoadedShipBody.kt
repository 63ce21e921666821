/*
 * Loads a ship bundle and applies optional local settings in one change block, then runs the body
 * on the outer scope.
 */
package fleet.ship.desktop

import fleet.bundles.frontendLayers
import fleet.common.plugins.loadShip
import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.updateSettingsForFileAddress
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.toShipLayerSelector
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonElement

internal class WithLoadedShipBody(private val body: suspend CoroutineScope.() -> Unit, private val shipBundle: ShipBundle, private val parsedLocalSettings: Map<String, JsonElement>?) : suspend (CoroutineScope, CoroutineScope) -> Unit {
  override suspend fun invoke(outerScope: CoroutineScope, scope: CoroutineScope) {
    // The body starts only after both the ship load and the settings update have returned.
    change {
      // Connection events are tied to the inner scope's job, while the ship's scope context comes
      // from the outer scope.
      loadShip(
        shipBundle = shipBundle,
        layers = frontendLayers.map { it.toShipLayerSelector() }.toSet(),
        connectionEventJob = scope.coroutineContext.job,
        scopeContext = outerScope.coroutineContext,
      )
      // With null settings, only the ship is loaded and no local settings update is made.
      if (parsedLocalSettings != null) {
        updateSettingsForFileAddress(SettingsFileLocation.Local, ParsingResult.Success(parsedLocalSettings))
      }
    }
    outerScope.body()
  }
}
