/*
 * Checks local workspace ships that are configured through system properties. serveFolder starts
 * one in short-circuit or remote mode with a free port and a settings file. It checks which kernel
 * is used, the published address, the user name, the state and an openFiles command, then checks
 * that the port is closed afterwards. The last two tests expect the launch to fail when storage
 * never arrives or the plugin configuration is malformed.
 */
package fleet.ship.desktop

import fleet.common.WorkspacePublishingDataEntity
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.runner.Dock
import fleet.frontend.user.CurrentUserEntity
import fleet.kernel.transactor
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.waitForNotNull
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LocalWorkspaceShipTest {
  private fun serveFolder(shortCircuit: Boolean) {
    val dir = workspace("a.txt")
    // Binding port 0 lets the OS pick a free port, and closing the socket at once frees that port
    // for the workspace server to bind.
    val port = ServerSocket(0).use { it.localPort }
    val settings = Files.writeString(Files.createTempFile("settings", ".json"), """{"user.name": "Ada"}""")
    val dock = Dock()
    withProperties("fleet.short.circuit" to "$shortCircuit", "fleet.workspace.port" to "$port", "fleet.local.settings" to "$settings") {
      runShip(LocalWorkspaceShipLauncher(), localParams(dir), dock) { ship ->
        // the short-circuited frontend is a view of the common kernel; the remote one has its own, reached through the server
        val workspaceKernel = waitForNotNull { WorkspaceKernelEntity.singleOrNull() }[WorkspaceKernelEntity.kernelAttr]
        assertEquals(shortCircuit, workspaceKernel.db === transactor().db)
        // The publishing data is read with the workspace kernel on the context, so in remote mode
        // it comes from the workspace's own kernel.
        val address = withContext(workspaceKernel) { waitForWorkspacePublishingData()[WorkspacePublishingDataEntity.AddressAttr] }
        assertEquals("127.0.0.1:$port", address)
        assertEquals("Ada", CurrentUserEntity.single().name)
        val state = ship.awaitState { it["name"] == dir.fileName.toString() }
        assertEquals("[\"${dir.joinToString()}\"]", state["locations"])
        ship.perform("openFiles", mapOf("paths" to listOf("a.txt"))).await()
        ship.awaitState { it["openFiles"] == "[\"${dir.resolve("a.txt").joinToString()}\"]" }
      }
    }
    // Once runShip has returned, the server must no longer be listening, so a new connection is
    // refused.
    assertThrows<ConnectException> { Socket("127.0.0.1", port) }
  }

  @Test
  fun `a short-circuited local ship serves its folder and shows it`() = serveFolder(shortCircuit = true)

  @Test
  fun `a local ship with a remote frontend serves its folder and shows it`() = serveFolder(shortCircuit = false)

  @Test
  fun `the ship fails when the workspace storage never comes`() {
    // The dock's shared fsd is a CompletableDeferred that is never completed, so the launch waits
    // on it until it times out and fails with the message below.
    val e = assertThrows<IllegalStateException> { runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), Dock(sharedFsd = CompletableDeferred())) { } }
    assertEquals("Workspace storage hasn't been loaded in 10s. Something it terribly wrong.", e.message)
  }

  @Test
  fun `a malformed resolved plugins configuration fails the launch`() {
    val config = Files.writeString(Files.createTempFile("plugins", ".json"), "{ not json")
    withProperties("fleet.custom.resolved-plugins-configuration.path" to "$config") {
      assertThrows<SerializationException> { runShip(LocalWorkspaceShipLauncher(), localParams(workspace())) { } }
    }
  }
}
