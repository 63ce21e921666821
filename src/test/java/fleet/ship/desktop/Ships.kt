package fleet.ship.desktop

import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.runner.Dock
import fleet.ship.TypedShipLauncher
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Starts a ship of [launcher] as the dock does and runs [body] on it, failing after a minute. */
fun <P> runShip(
  launcher: TypedShipLauncher<P>,
  params: P,
  dock: Dock = Dock(),
  shipId: ShipId = ShipId(UID.random().id),
  transientShipParams: Map<String, Any?> = emptyMap(),
  body: suspend CoroutineScope.(Ship) -> Unit,
) = runBlocking {
  // The minute covers the whole ship, startup included, so a hang anywhere fails the test instead
  // of blocking it.
  withTimeout(60.seconds) { dock.withShip(launcher, params, shipId, transientShipParams, body) }
}

/** A workspace folder with the files [names], each holding its own name. */
fun workspace(vararg names: String): Path =
  Files.createTempDirectory("workspace").also { dir -> names.forEach { Files.writeString(dir.resolve(it), "file $it") } }

fun localParams(dir: Path) = LocalWorkspaceParams(dir.toString())

/**
 * The predicate is checked against the current state first, so a state that already matches
 * returns at once. Otherwise the wait gives up after 10 s.
 */
suspend fun Ship.awaitState(predicate: (Map<String, String>) -> Boolean): Map<String, String> =
  withTimeout(10.seconds) { state.first { predicate(it.map) }.map }

/** Runs [body] with the system [properties] set, restoring them after. */
fun <T> withProperties(vararg properties: Pair<String, String?>, body: () -> T): T {
  // The old values are saved before anything is set, with null for properties that were unset, so
  // restoring clears the ones this call added.
  val old = properties.map { (key, _) -> key to System.getProperty(key) }
  properties.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
  try {
    return body()
  }
  finally {
    // Restoring in finally keeps a failing body from leaking properties into later tests.
    old.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
  }
}
