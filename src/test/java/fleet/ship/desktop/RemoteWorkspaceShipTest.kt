package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.waitForWorkspacePublishingData
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.runner.Dock
import fleet.frontend.user.HostUserEntity
import fleet.rpc.relay.startLobbyRelay
import fleet.util.UID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Checks remote ships against a workspace that a local ship serves inside the same test.
 * withServedWorkspace passes the workspace's id, address and thumbprint to a callback. The
 * callback starts a remote ship, either directly or through a lobby relay, and compares its state.
 * The last test runs the launcher without a dock and expects a missing client and a bad id to be
 * rejected.
 */
class RemoteWorkspaceShipTest {
  /** Serves a folder with a local ship and runs [connect] with the workspace's id, address and lobby thumbprint. */
  private fun withServedWorkspace(connect: (workspaceId: String, address: String, thumbprint: String) -> Unit) {
    val workspaceId = UID.random().id
    // The local ship's id becomes the workspace id that the remote params name.
    runShip(LocalWorkspaceShipLauncher(), localParams(workspace()), shipId = ShipId(workspaceId)) {
      val published = waitForWorkspacePublishingData()
      connect(workspaceId, published[WorkspacePublishingDataEntity.AddressAttr], published[WorkspacePublishingDataEntity.ThumbprintAttr])
    }
  }

  /** The remote ship's state, with the number of host users its frontend has. */
  private fun remoteState(params: ConnectToRemoteWorkspace): Map<String, String> {
    var state = emptyMap<String, String>()
    // The host user count is read inside the body, while the remote ship is still running.
    runShip(RemoteWorkspaceShipLauncher(), params) { ship: Ship ->
      state = ship.awaitState { "workspaceId" in it } + ("hostUsers" to "${HostUserEntity.all().size}")
    }
    return state
  }

  @Test
  fun `a remote ship connects directly to a workspace server`() = withServedWorkspace { workspaceId, address, _ ->
    val (host, port) = address.split(':')
    // The published address has the form "host:port" and is split on the colon. A direct
    // connection reports that same host and port in its state, and its frontend sees one host
    // user.
    val state = remoteState(ConnectToRemoteWorkspace.Direct(host, port.toInt(), workspaceId, extra = mapOf("skeleton" to "minimal"), isAdHoc = true))
    assertEquals(listOf(workspaceId, host, port, "1"), listOf(state["workspaceId"], state["workspaceHost"], state["workspacePort"], state["hostUsers"]))
  }

  @Test
  fun `a remote ship reaches a workspace through the lobby`() = startLobbyRelay().use { relay ->
    withProperties("fleet.lobby.address" to "127.0.0.1:${relay.port}") {
      withServedWorkspace { workspaceId, _, thumbprint ->
        val state = remoteState(ConnectToRemoteWorkspace.Lobby(listOf("127.0.0.1:${relay.port}"), thumbprint, workspaceId))
        assertEquals(workspaceId, state["workspaceId"])
        // A ship reached through the lobby reports no port and sees no host user.
        assertEquals(listOf(null, "0"), listOf(state["workspacePort"], state["hostUsers"]))
      }
    }
  }

  @Test
  fun `a remote ship needs an HTTP client and a workspace UID`() {
    val dock = Dock()
    fun launch(params: ConnectToRemoteWorkspace) = runBlocking {
      // Unlike runShip, only a DockIdentity and a ShipScope are put on the context, so a valid
      // direct launch fails because it has no HTTP client.
      withContext(DockIdentity(dock.hostId, dock.userId) + ShipScope(MutableStateFlow(emptyMap()))) {
        RemoteWorkspaceShipLauncher().withShip(params, emptyMap(), ShipId(UID.random().id), dock.localFsd, CoordinatesResolution(), ModuleLayerLoader(),
                                               ShipBundle(ModuleLayer.boot(), ShipBundleDescriptor())) { }
      }
    }
    assertEquals("must have an HttpClientApi in coroutine context",
                 assertThrows<IllegalStateException> { launch(ConnectToRemoteWorkspace.Direct("127.0.0.1", 1, UID.random().id)) }.message)
    // An id that is not a UID fails with IllegalArgumentException rather than the missing-client
    // error, so the id is checked first.
    assertThrows<IllegalArgumentException> { launch(ConnectToRemoteWorkspace.Direct("127.0.0.1", 1, "not-a-uid")) }
  }
}
