package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.bundles.frontendLayers
import fleet.bundles.workspaceLayers
import fleet.codecache.ModuleLayerLoader
import fleet.common.plugins.AppliedPluginsConfigEntity
import fleet.frontend.FrontendPluginsMode
import fleet.kernel.Transactor
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.discoverPlugins
import fleet.kernel.plugins.loadPlugins
import fleet.kernel.plugins.unloadPlugins
import fleet.kernel.plugins.waitForPlugins
import fleet.kernel.transactor
import fleet.kernel.waitForNotNull
import fleet.util.async.Consumed
import fleet.util.modules.ModuleInfo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Installs a ship's plugins into its frontend and workspace kernels. In [Mode.ShortCircuit] the workspace side
 * installs every layer, each into the kernel that owns it; in [Mode.Separate] each side installs its own layers
 * into its own kernel. Both follow the plugins configuration that the frontend resolved.
 */
class PluginInstallation(
  val mode: Mode,
  val coordinatesResolution: CoordinatesResolution,
  val moduleLayerLoader: ModuleLayerLoader,
  val dockModuleLayerLoader: (Any.(Set<ModuleInfo>) -> ModuleLayer)?,
  val shipModuleLayers: List<ModuleLayer>,
  val async: Boolean,
) {
  /**
   * ShortCircuit carries the transactor shared by frontend and workspace. Separate carries none,
   * since each side has its own kernel.
   */
  sealed interface Mode {
    data class ShortCircuit(val commonTransactor: Transactor) : Mode
    data object Separate : Mode
  }

  /**
   * Completed once by frontendPluginInstallation. Later completions are ignored, so the first
   * frontend context wins.
   */
  private val frontendContext = CompletableDeferred<CoroutineContext>()
  /**
   * replay = 1 lets a workspace side that subscribes after the emit still get the config.
   */
  private val resolvedConfigFlow = MutableSharedFlow<ResolvedPluginsConfig>(replay = 1)

  /**
   * Runs [body] with the frontend's plugins installed: those of the configuration the frontend applied, which it hands
   * to the workspace side too, so that both load the same plugins ([mode] names that).
   */
  suspend fun frontendPluginInstallation(mode: FrontendPluginsMode, body: suspend CoroutineScope.() -> Unit) {
    // The Job is dropped so that work later run in this context is not a child of this call and is
    // not cancelled with it.
    frontendContext.complete(currentCoroutineContext().minusKey(Job))
    // Suspends until the frontend has applied a configuration. The workspace side in turn waits on
    // the emit below.
    val config = waitForNotNull { AppliedPluginsConfigEntity.singleOrNull()?.config }
    Frontend.logger.info { "frontend plugins ($mode): ${config.plugins}" }
    resolvedConfigFlow.emit(config)
    // in short-circuit mode the workspace side installs the frontend's layers too
    val plugins = if (this.mode == Mode.Separate) discoverPlugins(coordinatesResolution.resolve(config.plugins).plugins) else emptyList()
    try {
      if (this.mode == Mode.Separate) frontendLayers.forEach { layer -> loadPlugins(plugins, layer) }
      waitForPlugins()
      coroutineScope(body)
    }
    finally {
      // NonCancellable lets unloading run even when body was cancelled. In short-circuit mode the
      // list is empty, so nothing is unloaded here.
      withContext(NonCancellable) { unloadPlugins(plugins) }
    }
  }

  /** Runs [body] with the workspace's plugins installed. */
  suspend fun workspacePluginInstallation(body: suspend CoroutineScope.() -> Consumed): Consumed = coroutineScope {
    // Without a dock loader every module set maps to the ship's first layer, so shipModuleLayers
    // must not be empty or first() throws.
    val loader = dockModuleLayerLoader ?: { _ -> shipModuleLayers.first() }
    when (mode) {
      is Mode.ShortCircuit -> workspacePluginInstallationBlock(frontendContext, mode, resolvedConfigFlow, coordinatesResolution,
                                                              moduleLayerLoader, loader, shipModuleLayers, async) { body() }
      Mode.Separate -> {
        val workspaceContext = currentCoroutineContext()
        // Every workspace layer gets a selector on the current kernel's middleware and this
        // coroutine context.
        val selectorContexts = workspaceLayers.associateWith { SelectorContext(transactor().middleware, workspaceContext) }
        // the frontend may reach this workspace only through its server: it must not wait on the frontend's plugins
        workspacePluginInstallationBody(resolvedConfigFlow, coordinatesResolution, moduleLayerLoader, loader, shipModuleLayers,
                                        selectorContexts, async = true) { body() }
      }
    }
  }
}

/**
 * Installs the plugins of the configuration that the frontend resolved into each layer's kernel, runs [cc] and
 * uninstalls them. With [async], [cc] doesn't wait for them: the frontend may need the workspace before it resolves
 * its configuration. The plugins come from the class path that [parentLayers] were loaded from.
 */
internal suspend fun workspacePluginInstallationBody(
  resolvedConfigFlow: MutableSharedFlow<ResolvedPluginsConfig>,
  coordinatesResolution: CoordinatesResolution,
  loader: ModuleLayerLoader,
  dockModuleLayerLoader: Any.(Set<ModuleInfo>) -> ModuleLayer,
  parentLayers: List<ModuleLayer>,
  selectorContexts: Map<String, SelectorContext>,
  async: Boolean,
  cc: suspend (Unit) -> Consumed,
): Consumed = coroutineScope {
  // Stays empty until every layer has loaded, so the finally block unloads only a finished
  // installation.
  var installed = emptyList<Plugin>()
  val installation = launch {
    val plugins = discoverPlugins(coordinatesResolution.resolve(resolvedConfigFlow.first().plugins).plugins)
    Frontend.logger.info { "workspace plugins ${plugins.map { it.id }} for layers ${selectorContexts.keys}, from ${parentLayers.size} layer(s)" }
    selectorContexts.forEach { (layer, selectorContext) -> withContext(selectorContext.context) { loadPlugins(plugins, layer) } }
    installed = plugins
  }
  // Without async, cc starts only after the plugins are loaded into every layer.
  if (!async) installation.join()
  try {
    cc(Unit)
  }
  finally {
    // Stops a still-running installation before unloading.
    installation.cancel()
    // Several layers may share a context, so distinct unloads once per context. NonCancellable
    // lets the unload run while the scope is being cancelled.
    selectorContexts.values.map { it.context }.distinct().forEach { withContext(it + NonCancellable) { unloadPlugins(installed) } }
  }
}
