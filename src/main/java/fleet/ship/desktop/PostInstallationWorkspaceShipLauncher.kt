/*
 * Launches the post-install ship type and provides the routine that runs one installation type's
 * hooks. The launcher reads the PostInstall request from the transient parameters. It then runs
 * WithShipBlock under a context that adds a longer coroutine name and a fresh StartupBarrier.
 * runPostInstallHooks is shared by the frontend and workspace passes: it runs every hook of one
 * type concurrently and logs the total time.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.getPostInstall
import fleet.kernel.StartupBarrier
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.coroutines.coroutineContext
import fleet.common.ship.postInstallHooks
import fleet.dock.connectors.PostInstallationType
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class PostInstallationWorkspaceShipLauncher : TypedShipLauncher<Unit> {
  companion object {
    val logger: KLogger = KLoggers.logger<PostInstallationWorkspaceShipLauncher>()
  }

  /**
   * Binds this launcher to the ship type that PostInstall declares.
   */
  override val shipType: ShipType
    get() = PostInstall.type
  /**
   * Ship parameters carry nothing; the real input arrives through transientShipParams.
   */
  override val serializer: KSerializer<Unit>
    get() = Unit.serializer()

  override suspend fun withShip(shipParams: Unit,
                                transientShipParams: Map<String, Any?>,
                                shipId: ShipId,
                                localFsd: LocalFsd,
                                coordinatesResolution: CoordinatesResolution,
                                moduleLayerLoader: ModuleLayerLoader,
                                shipBundle: ShipBundle,
                                body: suspend CoroutineScope.(ship: Ship) -> Unit) {
    val postInstall = getPostInstall(transientShipParams)
    // If no PostInstall is present, the launch aborts with IllegalStateException before any
    // context or ship block is set up.
    checkNotNull(postInstall) { "PostInstall type must be specified" }
    logger.info { "starting frontend with PostInstall: $postInstall" }
    // Job() has no parent, so the StartupBarrier's job is not a child of the caller's job.
    // WithShipBlock receives postInstall and body and runs as the block under this extended
    // context.
    withContext(coroutineContext.coroutineNameAppended("frontend ${shipId}") + StartupBarrier(Job()), WithShipBlock(shipId, coordinatesResolution, moduleLayerLoader, shipBundle, localFsd, shipParams, postInstall, body))
    // Logged only after WithShipBlock returns normally.
    logger.debug("ship terminated")
  }
}

internal suspend fun runPostInstallHooks(type: PostInstallationType) {
  val hooks = type.postInstallHooks()
  PostInstallationWorkspaceShipLauncher.logger.info { "Running post-installation hooks of type '$type': $hooks" }
  // The measured time covers all hooks, because supervisorScope returns only after every launched
  // child has completed.
  val now = System.currentTimeMillis()
  // Each hook runs in its own child coroutine; a failing hook does not cancel the others.
  supervisorScope {
    hooks.forEach {
      launch {
        it()
      }
    }
  }
  val elapsed = System.currentTimeMillis() - now
  PostInstallationWorkspaceShipLauncher.logger.info { "Post Install Hooks finished in $elapsed ms, exiting." }
}
