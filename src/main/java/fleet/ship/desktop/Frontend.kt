/*
 * Sets up the desktop frontend of a ship and exposes it as a Ship object. The entry points first
 * build a follower transactor around an instruction encoder, then parse local settings and run the
 * caller's body. withFleetProductFrontend delegates to withFrontend, which reads
 * SelectedThemeState, the Main and Ai FUS APIs and DockExit from the coroutine context and fails
 * if any is absent. withFrontend then creates workspace and AI preference entities, stores the
 * window manager and a slow-change reporter in the kernel meta, loads the startup theme and runs
 * startup with a quit handler registered. runningState and frontendShip turn kernel entities and
 * string commands into the ShipState map and Deferred results that callers see.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.api.UserId
import fleet.api.WorkspaceId
import fleet.common.currentWorkspace
import fleet.common.directAccessAddress
import fleet.common.document.ScratchDocumentEntity
import fleet.common.document.title
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.Filesystem
import fleet.common.workspaceId
import fleet.compose.theme.text.CaseSensitivity
import fleet.compose.theme.text.TextMatching
import fleet.dock.api.DockExit
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.capturedLocalSettings
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.latencyReporterKey
import fleet.dock.connectors.latencyStatsKey
import fleet.frontend.ApplicationEntity
import fleet.frontend.FrontendEntity
import fleet.frontend.FrontendPlugin
import fleet.frontend.WindowManagerKernelKey
import fleet.frontend.connection.SupervisedShipStateEntity
import fleet.frontend.document.FrontendDocumentApiHolder
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.layout.bringWindowToFront
import fleet.frontend.layout.fileAddress
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.editableThemesDirPath
import fleet.frontend.ui.QuitHandler
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.ui.toMatcher
import fleet.frontend.user.currentUserIsHost
import fleet.kernel.SlowChangeReporterKernelKey
import fleet.kernel.StartupBarrier
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.plugins.withTransactor
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.InstructionEncoder
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.saga
import fleet.kernel.transactor
import fleet.kernel.waitFor
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.withFus
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.ship.LocalFsd
import fleet.ship.desktop.fus.validationRuleProducer
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.util.serialization.defaultJson
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.slf4j.MDCContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.getWindowManager
import noria.windowManagement.extensions.putQuitHandler
import noria.windowManagement.extensions.removeQuitHandler

/**
 * Maps each CaseSensitivity constant onto NameUtil's MatchingCaseSensitivity and adapts the
 * resulting NameUtil matcher with toMatcher; the when is exhaustive, so adding a CaseSensitivity
 * constant will not compile until it is mapped here.
 */
internal val MinusculeTextMatching: TextMatching = TextMatching { pattern, caseSensitivity ->
  val sensitivity = when (caseSensitivity) {
    CaseSensitivity.FirstLetter -> NameUtil.MatchingCaseSensitivity.FIRST_LETTER
    CaseSensitivity.None -> NameUtil.MatchingCaseSensitivity.NONE
    CaseSensitivity.All -> NameUtil.MatchingCaseSensitivity.ALL
  }
  val matcher = NameUtil.buildMatcher(pattern, sensitivity)
  matcher.toMatcher()
}

/**
 * Keys of the Ship.meta map built in frontendShip; readers look up the test data registry and the
 * test tree flow under exactly these strings.
 */
const val TEST_DATA_KEY = "TestData"
const val FRONTEND_TEST_DATA_FLOW_KEY = "TestTreeFlow"

/**
 * Local settings are parsed once, under their own tracing span, before the body starts, and are
 * handed to WithLoadedShipBody together with the bundle, so the body runs with settings already
 * available.
 */
internal suspend fun withLoadedShip(shipBundle: ShipBundle, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withLoadedShip") {
    val localSettings = spannedScope("parse local settings") {
      parseLocalSettings()
    }
    withCoroutineScope(WithLoadedShipBody(body, shipBundle, localSettings))
  }
}

/**
 * Wraps the encoder in a FollowerTransactorMiddleware and hands it to withTransactor; the body
 * receives the resulting Transactor through withFrontendTransactorBlock.
 */
private suspend fun withFrontendTransactor(instructionEncoder: InstructionEncoder, body: suspend CoroutineScope.(Transactor) -> Unit) {
  spannedScope("withFrontendKernel") {
    val middleware = FollowerTransactorMiddleware(instructionEncoder)
    withTransactor(middleware, 3, withFrontendTransactorBlock(body))
  }
}

/**
 * The transactor is created first and the ship is loaded inside it, so ship loading and the body
 * both run with the kernel in place; loadedKernelBlock passes that kernel on to the body.
 */
suspend fun withFrontendKernelAndLoadShip(shipBundle: ShipBundle, instructionEncoder: InstructionEncoder, body: suspend CoroutineScope.(Transactor) -> Unit) {
  withFrontendTransactor(instructionEncoder) { kernel ->
    withLoadedShip(shipBundle, loadedKernelBlock(body, kernel))
  }
}

/**
 * The same InstructionSet yields the encoder for the local transactor and is also passed to
 * remoteClientBlock, so the local kernel and the remote client are built from one instruction set.
 */
suspend fun withRemoteClientAndKernel(
  shipBundle: ShipBundle,
  transport: FleetTransportFactory,
  userId: UserId,
  clientId: ClientId,
  instructionSet: InstructionSet,
  body: suspend CoroutineScope.() -> Unit,
) {
  spannedScope("withFleetClient") {
    val encoder = instructionSet.encoder()
    withFrontendTransactor(encoder, remoteClientBlock(clientId, transport, shipBundle, userId, instructionSet, body))
  }
}

/**
 * Send machinery and data provider are read from the context and may each be null; they are passed
 * to withFus as they are. Main is nested outside Ai so the body runs inside both, and one rule
 * producer is shared by both.
 */
suspend fun withFusApis(body: suspend CoroutineScope.() -> Unit) {
  val fusSendMachinery = coroutineContext[fusSendMachineryContextKey]?.value
  val fusDataProvider = coroutineContext[fusDataProviderContextKey]?.value
  val customRuleProducer = validationRuleProducer()
  withFus(fusSendMachinery, fusDataProvider, FusApiKind.Main, customRuleProducer) {
    withFus(fusSendMachinery, fusDataProvider, FusApiKind.Ai, customRuleProducer) {
      body()
    }
  }
}

/**
 * Fleet-specific wrapper around withFrontend: it fixes the product name, builds one DefaultTheme
 * from the dark and light constants and passes that same instance both to withFrontend and to
 * initAppEntities, which stores it in DefaultThemeEntity. Its default layout recovery is
 * withFleetProductFrontendRecovery rather than withFrontendRecovery.
 */
suspend fun withFleetProductFrontend(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  frontendHostId: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: Any,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  /** when non null, on launch a window [WindowId] with this [windowIdToReuse] will be reused */
  windowIdToReuse: Long? = null,
  compositionLocals: Set<ProvidedValue<*>> = emptySet(),
  persistShip: Boolean = true,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)? = withFleetProductFrontendRecovery,
  isRemote: Boolean = false,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit = {},
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // Throws NullPointerException when no ShipScope is on the context; the scope is captured here so
  // FrontendEntity's dispose hook can later find and shut down this ship.
  val shipScope = coroutineContext[ShipScope]!!
  val defaultTheme = DefaultTheme(
    dark = THEME_DEFAULT_DARK,
    light = THEME_DEFAULT_LIGHT,
  )
  withFrontend(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = provideMarketplaceRepository,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = skeleton,
    windowIdToReuse = windowIdToReuse,
    compositionLocals = compositionLocals,
    persistShip = persistShip,
    withLayoutRecovery = withLayoutRecovery,
    isRemote = isRemote,
    initAppEntities = { changeScope ->
      changeScope.initAppEntities(
        shipParams = shipParams,
        shipScope = shipScope,
        shipId = shipId,
        frontendHostId = frontendHostId,
        localServicesHostId = localFsd.localFsdHostId,
        defaultTheme = defaultTheme,
        productName = "Fleet",
      )
    },
    performUntilStartupBarrierIsReleasedActivity = performUntilStartupBarrierIsReleasedActivity,
    defaultTheme = defaultTheme,
    body = body,
  )
}

/**
 * Core frontend startup. Missing context elements fail fast through requireNotNull with
 * IllegalArgumentException before any entity is written. The body is not called here directly; it
 * travels inside WithFrontendStartup, which runs while the quit handler is registered.
 */
suspend fun withFrontend(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: Any,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  windowIdToReuse: Long? = null,
  compositionLocals: Set<ProvidedValue<*>> = emptySet(),
  persistShip: Boolean = true,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)? = withFrontendRecovery,
  isRemote: Boolean = false,
  initAppEntities: (ChangeScope) -> Unit,
  performUntilStartupBarrierIsReleasedActivity: suspend CoroutineScope.() -> Unit = {},
  defaultTheme: DefaultTheme,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  spannedScope("withFrontend") {
    val editableThemesPath = editableThemesDirPath()
    val selectedThemeState = requireNotNull(coroutineContext[SelectedThemeState]) {
      "no SelectedThemeState on coroutine context"
    }
    val fusApi: FusApi = requireNotNull(coroutineContext[FusApiKind.Main.contextKey]?.value) {
      "fus api not found"
    }

    val aiFusApi: FusApi = requireNotNull(coroutineContext[FusApiKind.Ai.contextKey]?.value) {
      "ai fus api not found"
    }

    // One transaction creates the workspace entity holding the Main FUS API, the workspace FUS
    // properties and AI defaults: visibility ALWAYS, context sharing off and debug info hidden.
    // The Ai FUS API is stored separately in AiFusApiEntity.
    change {
      new(WorkspaceImpl) {
        it[WorkspaceImpl.WorkspaceId] = workspaceId
        it[WorkspaceImpl.FusApiKey] = fusApi
      }
      new(WorkspaceFusPropertiesEntity) {
        it[WorkspaceFusPropertiesEntity.WorkspaceIdAttr] = workspaceId.toSharedId()
      }
      new(AIAssistantGlobalPreferencesEntity) {
        it[AIAssistantGlobalPreferencesEntity.aiAssistantVisibilityPreference] = AIAssistantVisibility.ALWAYS
        it[AIAssistantGlobalPreferencesEntity.uniqueIndicator] = shared(Unit)
      }
      new(AIAssistantContextSharingEntity) {
        it[AIAssistantContextSharingEntity.contextEnabledAttr] = false
      }
      new(AIAssistantDeveloperPreferencesEntity) {
        it[AIAssistantDeveloperPreferencesEntity.AIAssistantShowDebugInfoAttr] = false
      }
      new(AiFusApiEntity) {
        it[AiFusApiEntity.FusApiAttr] = aiFusApi
      }
    }

    val kernel = transactor()
    val windowManager = getWindowManager(coroutineContext)
    // The window manager is stored in the kernel meta so code that holds only the transactor can
    // reach it through WindowManagerKernelKey.
    kernel.meta[WindowManagerKernelKey] = windowManager

    // Slow kernel changes are reported through the Main FUS API, tagged with this workspace and
    // tied to the enclosing span scope.
    kernel.meta[SlowChangeReporterKernelKey] = fusApiEventLogger(
      spannedScope = this@spannedScope,
      fusApi = fusApi,
      workspaceId = workspaceId
    )

    spannedScope("register default theme") {
      registerDefaultThemeBlock()
    }

    run {
      Frontend.logger.debug { "recovering layout" }
      val localSettings = capturedLocalSettings()
      // The setting is stored as JSON text. For example, text "\"X\"" parses to a string primitive
      // and is kept as X; text 42 parses to a number primitive, and isString drops it. A missing
      // key or missing settings give null, and malformed JSON text makes parseToJsonElement throw.
      val preferredRenderingApi = ((localSettings?.get("preferredRenderingApi") as String?)?.let {
        defaultJson.parseToJsonElement(it)
      } as? JsonPrimitive)?.takeIf { it.isString }
      val dockExit = requireNotNull(coroutineContext[DockExit]) {
        "no DockExit on coroutine context"
      }
      // Startup runs inside withQuitHandler, so the quit handler is registered before any startup
      // work and removed once it ends, including on failure.
      withQuitHandler(windowManager, kernel, dockExit, shipId, WithFrontendStartup(
        compositionLocals,
        windowManager,
        latencyReporter = coroutineContext[latencyReporterKey]?.value,
        latencyStatsFlow = coroutineContext[latencyStatsKey]?.value,
        analytics = FleetWorkspaceAnalytics(fusApi, workspaceId),
        preferredRenderingApi = preferredRenderingApi,
        fusApi = fusApi,
        skeleton = skeleton,
        selectedThemeState = selectedThemeState,
        windowIdToReuse = windowIdToReuse,
        mdc = coroutineContext[MDCContext]?.contextMap ?: emptyMap(),
        kernel = kernel,
        theme = span("loadStartupNoriaTheme") {
          // The startup theme is loaded here, under its own span, before WithFrontendStartup is
          // constructed, so startup already has the resolved theme in hand.
          StartupThemeLoader(this, editableThemesPath, selectedThemeState, defaultTheme)()
        },
        defaultTheme = defaultTheme,
        localFsd = localFsd,
        initAppEntities = initAppEntities,
        isRemote = isRemote,
        shipParams = shipParams,
        pluginsMode = pluginsMode,
        provideMarketplaceRepository = provideMarketplaceRepository,
        withLayoutRecovery = withLayoutRecovery,
        performUntilStartupBarrierIsReleasedActivity = performUntilStartupBarrierIsReleasedActivity,
        persistShip = persistShip,
        body = body
      ))
    }
  }
}

/**
 * Without a StartupBarrier on the coroutine context this does nothing; with one,
 * startupActivityReleaseChange is applied in a kernel change.
 */
internal suspend fun scheduleStartupActivityRelease() {
  spannedScope("scheduleStartupActivityRelease") {
    coroutineContext[StartupBarrier]?.let {
      change(startupActivityReleaseChange)
    }
  }
}

/**
 * The tree starts with an empty window map. testTreeUpdater runs as a child coroutine of this
 * scope while body runs, writing into the same flow that body receives.
 */
internal suspend fun <T> withTestTree(
  testDataRegistry: Map<Long, WindowTestData>,
  body: suspend CoroutineScope.(MutableStateFlow<TestTree>) -> T,
): T = coroutineScope {
  val testTree = MutableStateFlow(TestTree(windowMap = emptyMap()))
  launch {
    testTreeUpdater(testDataRegistry, testTree)
  }.use {
    body(testTree)
  }
}

/**
 * putQuitHandler sits inside the try, so removeQuitHandler runs under the ship's id on normal
 * return, on exception and on cancellation, even if registration itself failed.
 */
private suspend fun withQuitHandler(
  windowManager: WindowManager,
  transactor: Transactor,
  dockExit: DockExit,
  shipId: ShipId,
  f: suspend CoroutineScope.() -> Unit,
) {
  spannedScope("withQuitHandler") {
    try {
      val quitHandler = QuitHandler(dockExit)
      windowManager.putQuitHandler(shipId.id, quitHandlerBlock(transactor, quitHandler))
      f()
    }
    finally {
      windowManager.removeQuitHandler(shipId.id)
    }
  }
}

/**
 * Documents are autosaved on both exits. On any Throwable, cancellation included, they are saved
 * first and the original error is then rethrown; on normal completion they are saved after f
 * returns.
 */
internal suspend fun withDocumentAutosaver(f: suspend CoroutineScope.() -> Unit) {
  spannedScope("withDocumentAutosaver") {
    try {
      f()
    }
    catch (e: Throwable) {
      Frontend.logger.info { "Saving unsaved documents before shutting down" }
      FrontendDocumentApiHolder.single().api.autoSaveAll()
      Frontend.logger.info { "Saved all documents before shutting down" }
      throw e
    }
    Frontend.logger.info { "Saving unsaved documents before shutting down" }
    FrontendDocumentApiHolder.single().api.autoSaveAll()
    Frontend.logger.info { "Saved all documents before shutting down" }
  }
}

/**
 * Builds a Ship whose meta exposes the test data registry and test tree flow under the keys above.
 * perform runs every command as a saga in commandsScope and returns its Deferred; command names
 * not matched here go to performShipCommand with the same params.
 */
internal fun frontendShip(
  state: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  commandsScope: CoroutineScope,
  testDataRegistry: Map<Long, WindowTestData>,
  frontendTestDataFlow: Flow<TestTree>,
): Ship = object : Ship {
  override val meta: Map<String, Any> = mapOf(
    TEST_DATA_KEY to testDataRegistry,
    FRONTEND_TEST_DATA_FLOW_KEY to frontendTestDataFlow
  )
  // Returns the state flow passed in, so callers observe the same flow the running-state code
  // updates.
  override val state: StateFlow<ShipState> get() = state

  override fun perform(
    command: String,
    params: Map<String, Any?>,
  ): Deferred<Any?> = when (command) {
    "stopRenderLoop" -> commandsScope.saga { renderLoop.stopAndJoin() }
    "focus" -> commandsScope.saga { bringLastFocusedWindowToFront(windowManager) }
    "withSupervisedState" -> commandsScope.saga {
      withSupervisedState(params)
    }

    "openFiles" -> commandsScope.saga { openFiles(params) }
    else -> commandsScope.saga {
      performShipCommand(command, params)
    }
  }
}

/**
 * The body runs in a new coroutine scope built by runningStateBlock, which receives persistShip
 * and the body.
 */
internal suspend fun withRunningState(persistShip: Boolean, body: suspend CoroutineScope.(StateFlow<ShipState>) -> Unit) {
  spannedScope("withRunningState") {
    withCoroutineScope(runningStateBlock(body, persistShip))
  }
}

/**
 * Snapshots the current kernel into a string-to-string map. Paths are joined with joinToString's
 * default separator, so segments a and b become "a, b", and the path lists are then JSON-encoded,
 * for example ["a, b"]. Only views in a tab that belongs to a tab group count as open files, and
 * views without a file address are skipped.
 */
internal fun runningState(persistShip: Boolean): ShipState {
  return ShipState(buildMap {
    val currentWorkspace = currentWorkspace()
    currentWorkspace?.name?.let { name ->
      put("name", name)
    }
    val locations = SharedWorkspaceRootEntity.all().map { root -> root.dirAddress.path.joinToString() }
    put("locations", defaultJson.encodeToString(ListSerializer(String.serializer()), locations))
    val files = ViewEntity.all().filter { it.tab?.tabGroup != null }.mapNotNull { view ->
      view.fileAddress?.path?.joinToString()
    }
    put("openFiles", defaultJson.encodeToString(ListSerializer(String.serializer()), files))
    val scratchNames = ScratchDocumentEntity.all().map { scratch -> scratch.title }
    put("scratchNames", defaultJson.encodeToString(ListSerializer(String.serializer()), scratchNames))
    // Workspace id, direct-access host and port, and OS name are written only when a current
    // workspace exists; host, port and os are each also skipped when their own lookup returns
    // null.
    currentWorkspace?.let { workspaceEntity ->
      put("workspaceId", workspaceEntity.workspaceId.uid.id)
      currentWorkspace.directAccessAddress?.let { directAddress ->
        put("workspaceHost", directAddress.ip)
        put("workspacePort", directAddress.port.toString())
      }
      Filesystem.lookup(workspaceEntity.workspaceHostId)?.let {
        put("os", it.os.name)
      }
    }
    // Supervised-ship keys appear only when a SupervisedShipStateEntity exists and its value is
    // non-null.
    SupervisedShipStateEntity.singleOrNull()?.value?.let { supervisedShipState ->
      put("supervisedShipParams", defaultJson.encodeToString(SupervisedShipParams.serializer(), supervisedShipState.shipParams))
      put("isHosted", currentUserIsHost().toString())
      put("supervisorName", supervisedShipState.supervisorName)
      put("hostName", supervisedShipState.hostName)
    }
    FrontendExistEntity.singleOrNull()?.let { frontendExistEntity ->
      frontendExistEntity.creationTime?.let { t ->
        put("creationTime", t.toString())
      }
      frontendExistEntity.lastLoadedTime?.let { t ->
        put("lastLoadedTime", t.toString())
      }
    }
    // NotPersistentKey is set only when persistence is off and no supervised state entity exists
    // at all; a supervised ship never gets this key.
    if (!persistShip && SupervisedShipStateEntity.singleOrNull() == null) {
      put("NotPersistentKey", "true")
    }
  })
}

/**
 * Returns without effect when there is no last-focused window; otherwise it suspends until the
 * window entity has a non-null id and only then brings it to front.
 */
internal suspend fun bringToFrontLastFocusedWindow(windowManager: WindowManager) {
  val windowEntity = lastFocusedWindowOrNull() ?: return
  waitFor {
    windowEntity.id != null
  }
  bringWindowToFront(windowEntity, windowManager)
}

/**
 * Creates the application, default-theme and frontend entities in the caller's change scope. The
 * frontend entity gets a dispose hook in FrontendPlugin's scope that shuts down the running ship.
 */
fun ChangeScope.initAppEntities(shipParams: Any, shipScope: ShipScope, shipId: ShipId, frontendHostId: HostId, localServicesHostId: HostId, defaultTheme: DefaultTheme, productName: String) {
  new(ApplicationEntity) {
    it[ApplicationEntity.hostIdAttr] = frontendHostId
    it[ApplicationEntity.localServicesHostIdAttr] = localServicesHostId
  }

  new(DefaultThemeEntity) {
    it[DefaultThemeEntity.defaultThemeAttr] = defaultTheme
  }

  new(FrontendEntity) {
    it[FrontendEntity.shipParamsAttr] = shipParams
    it[FrontendEntity.shipIdAttr] = shipId
    it[FrontendEntity.productNameAttr] = productName
  }.onDispose(findPluginScope(FrontendPlugin)) {
    // The ships map is read when the entity is disposed, not when it is created, so a ship that is
    // no longer in the map is simply not shut down.
    val runningShip = shipScope.ships.value[shipId]
    runningShip?.handle?.shutdown()
  }
}
