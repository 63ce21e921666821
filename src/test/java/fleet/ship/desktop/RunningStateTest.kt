/*
 * Checks that a local ship's published state follows the kernel. New scratch documents appear in
 * it, and a lone view does not count as an open file. Across two runs on one dock a frontend keeps
 * its creation time while lastLoadedTime changes. An ephemeral ship marks itself as not
 * persistent.
 */
package fleet.ship.desktop

import fleet.common.document.ScratchDocumentEntity
import fleet.frontend.navigation.FileAddress
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change
import fleet.dock.runner.Dock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunningStateTest {
  @Test
  fun `the state follows the kernel while the ship runs`() {
    val dir = workspace("a.txt")
    runShip(LocalWorkspaceShipLauncher(), localParams(dir)) { ship ->
      val before = ship.awaitState { "name" in it && "creationTime" in it }
      // At the start there are no open files or scratch documents, os is the JVM's os.name, and a
      // persisted ship has no NotPersistentKey.
      assertEquals(listOf("[]", "[]", System.getProperty("os.name"), null), listOf(before["openFiles"], before["scratchNames"], before["os"], before["NotPersistentKey"]))
      change {
        new(ScratchDocumentEntity) { it[ScratchDocumentEntity.TitleAttr] = "notes" }
        new(ViewEntity) { it[ViewEntity.fileAddressAttr] = FileAddress(dir.resolve("a.txt")) }
      }
      val after = ship.awaitState { it["scratchNames"] == "[\"notes\"]" }
      assertEquals("[]", after["openFiles"], "a view outside a tab group is not an open file")
    }
  }

  @Test
  fun `a frontend is created once and touched on each load`() {
    val dock = Dock()
    fun start(until: (Map<String, String>) -> Boolean) = mutableMapOf<String, String>().also { state ->
      runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), dock) { ship -> state += ship.awaitState(until) }
    }
    val first = start { "lastLoadedTime" in it }
    // The second run waits for a lastLoadedTime that differs from the first, so an equal
    // creationTime shows that the frontend was reused, not created again.
    val second = start { "lastLoadedTime" in it && it["lastLoadedTime"] != first["lastLoadedTime"] }
    assertEquals(first["creationTime"], second["creationTime"])
  }

  @Test
  fun `a ship that is not persisted says so`() {
    runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), transientShipParams = mapOf("ephemeral" to true)) { ship ->
      ship.awaitState { it["NotPersistentKey"] == "true" }
    }
  }
}
