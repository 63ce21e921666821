/*
 * Drives a running local ship in test mode through the commands focus, openFiles,
 * withSupervisedState, stopRenderLoop, a command whose handler is added only after it is sent, and
 * wordCount. The test data flow and the window registry come from the ship's meta map. The dock's
 * window manager shows which window is in front.
 */
package fleet.ship.desktop

import fleet.common.ship.shipCommandHandler
import fleet.dock.api.ShipId
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.runner.Dock
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.change
import fleet.frontend.layout.WindowEntity
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonPrimitive
import noria.ui.core.TestTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ShipCommandsTest {
  @Test
  fun `the dock performs each command on a running ship`() = withProperties("fleet.test.mode" to "true") {
    val dir = workspace("a.txt", "b.txt", "c.txt")
    val dock = Dock()
    runShip(LocalWorkspaceShipLauncher(), localParams(dir), dock, transientShipParams = mapOf("ephemeral" to true)) { ship ->
      fun path(name: String) = dir.resolve(name).toString()
      @Suppress("UNCHECKED_CAST") val testTree = ship.meta[FRONTEND_TEST_DATA_FLOW_KEY] as Flow<TestTree>
      @Suppress("UNCHECKED_CAST") val registry = ship.meta[TEST_DATA_KEY] as Map<Long, WindowTestData>

      ship.perform("focus", emptyMap()).await()
      // This first focus comes before any file is opened and leaves the dock with no front window.
      assertEquals(null, dock.windowManager.frontWindow, "no window was focused yet")
      // openFiles resolves names against the folder, skips missing.txt and returns the remaining
      // paths in the order given: b.txt, then a.txt.
      assertEquals(listOf(path("b.txt"), path("a.txt")), ship.perform("openFiles", mapOf("paths" to listOf("b.txt", "missing.txt", "a.txt"))).await())
      val opened = "[\"${dir.resolve("b.txt").joinToString()}\",\"${dir.resolve("a.txt").joinToString()}\"]"
      ship.awaitState { it["openFiles"] == opened }
      testTree.first { tree -> tree.windowMap.values.any { it.filePaths == listOf(path("b.txt"), path("a.txt")) } }

      ship.perform("focus", emptyMap()).await()
      assertEquals(WindowEntity.single().id, dock.windowManager.frontWindow)

      assertEquals("true", ship.state.value.map["NotPersistentKey"])
      val supervised = SupervisedShipParams(ShipId("s"), "local", JsonPrimitive("p"))
      ship.perform("withSupervisedState", mapOf("supervisedShipParams" to supervised, "supervisorName" to "boss", "hostName" to "box")).await()
      val state = ship.awaitState { it["supervisorName"] == "boss" }
      // After withSupervisedState the state gains hostName and isHosted, and NotPersistentKey is
      // gone even though the ship was started ephemeral.
      assertEquals(listOf("box", "true", null), listOf(state["hostName"], state["isHosted"], state["NotPersistentKey"]))

      ship.perform("stopRenderLoop", emptyMap()).await()
      ship.perform("openFiles", mapOf("paths" to listOf("c.txt"))).await()
      delay(200)
      // The openFiles call still completes, but after 200 ms no window's test data lists c.txt.
      assertFalse(registry.values.any { path("c.txt") in it.filePaths }, "a stopped render loop draws nothing more")

      val later = ship.perform("later", mapOf("x" to 2))
      delay(100)
      assertFalse(later.isCompleted, "a command waits for its handler")
      // The pending "later" command completes once a handler is added in a change, and 2 × 21
      // gives 42.
      change { shipCommandHandler("later") { params -> (params["x"] as Int) * 21 } }
      assertEquals(42, later.await())

      assertThrows<IOException> { ship.perform("wordCount", mapOf("path" to path("gone.txt"))).await() }
      // a.txt holds "file a.txt", so its word count is 2, while a missing path throws IOException.
      assertEquals(2, ship.perform("wordCount", mapOf("path" to path("a.txt"))).await())
    }
  }
}
