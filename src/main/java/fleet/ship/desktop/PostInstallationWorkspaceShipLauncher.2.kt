package fleet.ship.desktop

import fleet.common.ship.postInstallHooks
import fleet.dock.connectors.PostInstallationType
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Hooks run concurrently, and this suspends until all of them complete.
 */
private suspend fun runPostInstallHooks(type: PostInstallationType) {
  val hooks = type.postInstallHooks()
  PostInstallationWorkspaceShipLauncher.logger.info { "Running post-installation hooks of type '$type': $hooks" }
  val now = System.currentTimeMillis()
  // Each hook runs in its own child coroutine; a failing hook does not cancel the others.
  supervisorScope {
    hooks.forEach {
      launch {
        it()
      }
    }
  }
  // supervisorScope returns only after every launched hook finishes, so elapsed covers all hooks
  // running concurrently, not just their start.
  val elapsed = System.currentTimeMillis() - now
  PostInstallationWorkspaceShipLauncher.logger.info { "Post Install Hooks finished in $elapsed ms, exiting." }
}
