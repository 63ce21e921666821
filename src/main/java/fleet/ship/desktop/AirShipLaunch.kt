/*
 * Starts one ship inside the desktop process. It opens a transactor with a leader middleware and
 * builds a plugin installation that short-circuits to that kernel. It then chooses how plugin
 * configs are resolved and runs the rest under a server request dispatcher. Inside a saga scope it
 * reads the dock identity from the coroutine context, derives the dock and workspace ids, starts
 * the ship resource asynchronously and uses it through a ShipUseLambda that carries the caller's
 * body.
 */
package fleet.ship.desktop

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.codecache.ModuleLayerLoader
import fleet.common.commonInstructionSet
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.kernel.Transactor
import fleet.kernel.plugins.withTransactor
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.sagaScope
import fleet.preferences.fleetProperty
import fleet.ship.LocalFsd
import fleet.util.UID
import fleet.util.async.async
import fleet.util.async.resource
import fleet.workspace.LocalConnection
import fleet.workspace.withServerRequestDispatcher

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/**
 * Holds the inputs for one ship launch; body is handed on to the use lambda together with the
 * other launch inputs.
 */
class AirShipLaunch(
    private val shipBundle: ShipBundle,
    private val coordinatesResolution: CoordinatesResolution,
    private val moduleLayerLoader: ModuleLayerLoader,
    private val shipId: ShipId,
    private val localFsd: LocalFsd,
    private val transientShipParams: Map<String, Any?>,
    private val shipParams: LocalWorkspaceParams,
    private val body: suspend CoroutineScope.(Ship) -> Unit,
) {
    /**
     * As an operator extension on CoroutineScope, it runs as launch() from inside any coroutine
     * scope.
     */
    suspend operator fun CoroutineScope.invoke() {
        val dockContextElement = coroutineContext[dockModuleLayerLoaderKey]
        // The key may be absent from the context, in which case a null dock loader is passed to
        // the plugin installation.
        val dockModuleLayerLoader = dockContextElement?.value
        val middleware = LeaderTransactorMiddleware(commonInstructionSet.encoder())
        withTransactor(middleware) { commonKernel: Transactor ->
            val pluginsInstallation = PluginInstallation(
                mode = PluginInstallation.Mode.ShortCircuit(commonKernel),
                coordinatesResolution = coordinatesResolution,
                moduleLayerLoader = moduleLayerLoader,
                dockModuleLayerLoader = dockModuleLayerLoader,
                shipModuleLayers = listOf(shipBundle.moduleLayer),
                true,
            )
            // an explicitly configured resolved plugins file takes precedence over the settings flow
            val pluginConfigsLookup = fleetProperty("fleet.custom.resolved-plugins-configuration.path")?.let {
                // The property value is read as a file path, and the whole file is decoded as a
                // ResolvedPluginsConfig; a missing file or bad JSON throws before the dispatcher
                // starts.
                PluginConfigResolutionMode.Resolved(
                    Json.decodeFromString(ResolvedPluginsConfig.serializer(), Path.of(it).toFile().readText())
                )
            } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())
            withServerRequestDispatcher { localWorkspace: LocalConnection ->
                sagaScope {
                    // A launch requires DockIdentity on the coroutine context and fails fast
                    // without it.
                    val dockInfo = coroutineContext[DockIdentity] ?: throw IllegalArgumentException(
                        "no DockIdentity on coroutine context"
                    )
                    val dockId = HostId(UID.fromString(dockInfo.hostId))
                    // The ship id string must parse as a UID, since it doubles as the workspace
                    // id.
                    val workspaceId = WorkspaceId(UID.fromString(shipId.id))
                    // The resource and use lambdas get the same ids, plugin installation and
                    // config mode, so both sides see one consistent setup.
                    resource(ShipResourceLambda(
                        shipId = shipId,
                        workspaceId = workspaceId,
                        localFsd = localFsd,
                        pluginConfigResolutionMode = pluginConfigsLookup,
                        dockId = dockId,
                        shipBundle = shipBundle,
                        localWorkspace = localWorkspace,
                        pluginsInstallation = pluginsInstallation,
                    )).async().use(ShipUseLambda(
                        shipId = shipId,
                        workspaceId = workspaceId,
                        shipBundle = shipBundle,
                        transientShipParams = transientShipParams,
                        pluginConfigResolutionMode = pluginConfigsLookup,
                        shipParams = shipParams,
                        localFsd = localFsd,
                        dockId = dockId,
                        pluginsInstallation = pluginsInstallation,
                        body = body
                    ))
                }
            }
            // Logged only when the dispatcher block returns normally, not when it throws.
            AirShipLauncher.logger.debug("workspace server terminated")
        }
    }
}
