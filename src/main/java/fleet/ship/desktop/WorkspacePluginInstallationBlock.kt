/*
 * Installs workspace plugins once the frontend kernel context exists, choosing for each layer
 * selector which middleware and coroutine context its plugins use. It awaits the frontend context,
 * reads the frontend and workspace transactors, builds the selector map, then runs the
 * installation body under the common transactor carried by the short-circuit mode.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.bundles.frontendLayers
import fleet.bundles.ResolvedPluginsConfig
import fleet.bundles.workspaceLayers
import fleet.codecache.ModuleLayerLoader
import fleet.kernel.KernelContextElement
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.plugins.SelectorContext
import fleet.util.async.Consumed
import fleet.util.modules.ModuleInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal suspend fun CoroutineScope.workspacePluginInstallationBlock(
  frontendContextDeferred: CompletableDeferred<CoroutineContext>,
  mode: PluginInstallation.Mode,
  resolvedConfigFlow: MutableSharedFlow<ResolvedPluginsConfig>,
  coordinatesResolution: CoordinatesResolution,
  loader: ModuleLayerLoader,
  dockModuleLayerLoader: Any.(Set<ModuleInfo>) -> ModuleLayer,
  parentLayers: List<ModuleLayer>,
  async: Boolean,
  cc: suspend (Unit) -> Consumed,
): Consumed {
  // Suspends until another coroutine completes the frontend context.
  val frontendContext = frontendContextDeferred.await()
  val workspaceContext = currentCoroutineContext()
  // Both contexts must hold a Transactor; the !! calls below throw otherwise.
  val workspaceKernelTransactor = workspaceContext[Transactor]
  val frontendKernelMiddleware = frontendContext[Transactor]!!.middleware
  val workspaceKernelMiddleware = workspaceKernelTransactor!!.middleware

  val selectorContexts = buildMap {
    // Selectors only in the frontend layers use frontend middleware and context.
    for (selector in frontendLayers - workspaceLayers) {
      put(selector, SelectorContext(frontendKernelMiddleware, frontendContext))
    }

    for (selector in workspaceLayers - frontendLayers) {
      put(selector, SelectorContext(workspaceKernelMiddleware, workspaceContext))
    }

    // Selectors in both sets get identity middleware with the workspace context.
    for (selector in workspaceLayers intersect frontendLayers) {
      put(selector, SelectorContext(TransactorMiddleware.Identity, workspaceContext))
    }
  }

  // Any mode other than ShortCircuit makes this cast throw ClassCastException.
  val transactor = (mode as PluginInstallation.Mode.ShortCircuit).commonTransactor
  return withContext(KernelContextElement(transactor)) {
    workspacePluginInstallationBody(resolvedConfigFlow = resolvedConfigFlow,
                                    coordinatesResolution = coordinatesResolution,
                                    loader = loader,
                                    dockModuleLayerLoader = dockModuleLayerLoader,
                                    parentLayers = parentLayers,
                                    selectorContexts = selectorContexts,
                                    async = async,
                                    cc = cc)
  }
}
