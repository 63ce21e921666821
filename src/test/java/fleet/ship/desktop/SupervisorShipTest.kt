/*
 * Checks the supervisor ship. Launched with the fixed supervisor id, it sets up both FUS APIs and
 * a default theme, starts a workspace whose server stops along with the ship, and serves commands.
 * Any other id is refused. A start that throws is retried once without its layout, but only when
 * recovery is requested and the dock's bundle has not expired.
 */
package fleet.ship.desktop

import fleet.common.WorkspacePublishingDataEntity
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.supervisorShipId
import fleet.dock.runner.Dock
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.waitFor
import fleet.util.UID
import java.net.ConnectException
import java.net.Socket
import java.time.Instant
import kotlin.coroutines.coroutineContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SupervisorShipTest {
  @Test
  fun `the supervisor starts its frontend and workspace and hands the ship to the dock`() {
    val dir = workspace("a.txt")
    var address = ""
    runShip(SupervisorShipLauncher(), SupervisorShipParams(recoverLayout = true), shipId = supervisorShipId) { ship ->
      assertNotNull(coroutineContext[FusApiKind.Main.contextKey])
      assertNotNull(coroutineContext[FusApiKind.Ai.contextKey])
      assertNotNull(DefaultThemeEntity.singleOrNull())
      waitFor { WorkspaceKernelEntity.singleOrNull() != null && LaunchedWorkspaceChange.singleOrNull() != null }
      // The address is kept outside the body so the port can be tried after the ship ends, and the
      // connection must then be refused.
      address = waitForWorkspacePublishingData()[WorkspacePublishingDataEntity.AddressAttr]
      waitFor { StartupContext.singleOrNull()?.pickedShip == supervisorShipId }
      assertEquals("[]", ship.state.value.map["openFiles"])
      assertEquals(2, ship.perform("wordCount", mapOf("path" to dir.resolve("a.txt").toString())).await())
      ship.perform("openFiles", mapOf("paths" to listOf(dir.resolve("a.txt").toString()))).await()
      ship.awaitState { it["openFiles"] == "[\"${dir.resolve("a.txt").joinToString()}\"]" }
    }
    assertThrows<ConnectException> { Socket(address.substringBefore(':'), address.substringAfter(':').toInt()) }
  }

  @Test
  fun `only the supervisor id is accepted`() {
    val e = assertThrows<IllegalArgumentException> {
      runShip(SupervisorShipLauncher(), SupervisorShipParams(), shipId = ShipId(UID.random().id)) { }
    }
    assertEquals("Supervisor is a singleton and can only be launched with id $supervisorShipId", e.message)
  }

  @Test
  fun `a start that fails with a layout is recovered only when asked and the bundle is current`() {
    val file = workspace("a.txt").resolve("a.txt").toString()
    // Runs one supervisor start and records openFiles each time the body is entered. The body
    // opens a file and then throws on its first entry, which runCatching swallows. A second entry
    // appears only if the start was recovered.
    fun start(recoverLayout: Boolean, expiresAt: Instant?): List<String?> {
      val openFilesAtStart = mutableListOf<String?>()
      runCatching {
        runShip(SupervisorShipLauncher(), SupervisorShipParams(recoverLayout), Dock(bundleExpiresAt = expiresAt), supervisorShipId) { ship ->
          openFilesAtStart += ship.state.value.map["openFiles"]
          ship.perform("openFiles", mapOf("paths" to listOf(file))).await()
          check(openFilesAtStart.size > 1) { "this layout breaks the start" }
        }
      }
      return openFilesAtStart
    }
    // recovered: started again, without the layout that broke it
    assertEquals(listOf("[]", "[]"), start(recoverLayout = true, expiresAt = Instant.now().plusSeconds(3600)))
    // A bundle that expired a second ago, or recoverLayout set to false, leaves a single failed
    // start.
    assertEquals(listOf("[]"), start(recoverLayout = true, expiresAt = Instant.now().minusSeconds(1)))
    assertEquals(listOf("[]"), start(recoverLayout = false, expiresAt = null))
  }
}
