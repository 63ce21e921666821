/*
 * Checks the Air launcher. One test starts Air on a one-file folder through runShip, then reads
 * its product name, two settings and its published state. The other calls withShip directly,
 * without the dock's context, and expects the launch to be refused.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.settings.setting
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.runner.Dock
import fleet.frontend.FrontendEntity
import fleet.util.UID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AirShipTest {
  @Test
  fun `Air opens its folder with Air's defaults`() {
    val dir = workspace("a.txt")
    runShip(AirShipLauncher(), localParams(dir)) { ship ->
      assertEquals("Air", FrontendEntity.single().productName)
      assertEquals(JsonPrimitive(true), setting("air.ai.enabled"))
      assertEquals(JsonPrimitive("islands_dark"), setting("theme"))
      // The expected locations value is a JSON array holding one string: the folder path's name
      // elements joined with ", ", because a Path iterates over its names. For /tmp/ws1 that gives
      // ["tmp, ws1"].
      ship.awaitState { it["locations"] == "[\"${dir.joinToString()}\"]" && it["name"] == dir.fileName.toString() }
    }
  }

  @Test
  fun `Air needs the dock's identity`() {
    val e = assertThrows<IllegalArgumentException> {
      runBlocking {
        // Nothing puts a DockIdentity on the coroutine context here, unlike the dock inside
        // runShip, so this call must throw.
        AirShipLauncher().withShip(localParams(workspace()), emptyMap(), ShipId(UID.random().id), Dock().localFsd, CoordinatesResolution(),
                                   ModuleLayerLoader(), ShipBundle(ModuleLayer.boot(), ShipBundleDescriptor())) { }
      }
    }
    assertEquals("no DockIdentity on coroutine context", e.message)
  }
}
