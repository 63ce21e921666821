/*
 * Checks the post-install ship. Given a PostInstall of type Update in the transient params, it
 * logs a frontend line and then a workspace line to the file named by a system property. It quits
 * the dock with code 0 and still runs the body. Without a PostInstall it refuses to start.
 */
package fleet.ship.desktop

import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.PostInstallationType
import fleet.dock.runner.Dock
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PostInstallShipTest {
  @Test
  fun `the post-install ship runs the frontend then the workspace hooks of its type and quits the dock`() {
    val log = Files.createTempFile("post-install", ".log")
    val dock = Dock()
    var shipHandedOn = false
    withProperties("fleet.postinstall.log" to log.toString()) {
      runShip(PostInstallationWorkspaceShipLauncher(), Unit, dock, transientShipParams = mapOf("postInstall" to PostInstall(PostInstallationType.Update))) {
        shipHandedOn = true
      }
    }
    assertEquals(listOf("frontend:Update", "workspace:Update"), Files.readAllLines(log))
    assertEquals(listOf(0), dock.exitCodes)
    assertEquals(true, shipHandedOn)
  }

  @Test
  fun `without a PostInstall nothing starts`() {
    val e = assertThrows<IllegalStateException> { runShip(PostInstallationWorkspaceShipLauncher(), Unit) { } }
    assertEquals("PostInstall type must be specified", e.message)
  }
}
