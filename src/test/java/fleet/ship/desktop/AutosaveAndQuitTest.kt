/*
 * Checks a local workspace ship on exit. Edited documents reach disk whether the body ends
 * normally or throws, and a thrown exception still reaches the caller. The dock's quit request is
 * handled only while the frontend runs.
 */
package fleet.ship.desktop

import fleet.dock.runner.Dock
import fleet.frontend.document.FrontendDocumentApiHolder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AutosaveAndQuitTest {
  @Test
  fun `edited documents are saved when the ship ends`() {
    val dir = workspace("a.txt")
    runShip(LocalWorkspaceShipLauncher(), localParams(dir)) {
      FrontendDocumentApiHolder.single().api.open(dir.resolve("a.txt")).text = "edited"
    }
    assertEquals("edited", Files.readString(dir.resolve("a.txt")))
  }

  @Test
  fun `edited documents are saved when the ship fails, and the failure goes on`() {
    val dir = workspace("a.txt")
    assertThrows<IllegalStateException> {
      runShip(LocalWorkspaceShipLauncher(), localParams(dir)) {
        FrontendDocumentApiHolder.single().api.open(dir.resolve("a.txt")).text = "edited"
        // error() throws IllegalStateException, which assertThrows expects to come out of runShip
        // after the save.
        error("the ship broke")
      }
    }
    assertEquals("edited", Files.readString(dir.resolve("a.txt")))
  }

  @Test
  fun `a quit request reaches the dock while the frontend runs`() {
    val dock = Dock()
    runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), dock) {
      dock.windowManager.requestQuit()
      assertEquals(listOf(0), dock.exitCodes)
    }
    // Once runShip has returned, a second quit request adds no exit code, so the list still holds
    // a single 0.
    runBlocking { dock.windowManager.requestQuit() }
    assertEquals(listOf(0), dock.exitCodes, "the handler is gone with the frontend")
  }
}
