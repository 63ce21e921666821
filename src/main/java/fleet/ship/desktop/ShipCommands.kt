package fleet.ship.desktop

import fleet.common.WorkspaceEntity
import fleet.common.currentWorkspace
import fleet.common.fs.DirAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisedShipParams
import fleet.frontend.ApplicationEntity
import fleet.frontend.connection.SupervisedShipState
import fleet.frontend.connection.SupervisedShipStateEntity
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.fileAddress
import fleet.frontend.navigation.FileAddress
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.ui.QuitHandler
import fleet.kernel.KernelContextElement
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.util.serialization.defaultJson
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import noria.windowManagement.api.WindowManager

/** Opens the workspace folder of [shipParams]: it becomes the workspace's root, and names the workspace. */
internal suspend fun CoroutineScope.initializeOpenLocalWorkspace(shipParams: LocalWorkspaceParams) {
  // The path is made absolute and normalized so the duplicate check compares like paths. For
  // example, "./proj" and "proj/../proj" give the same root.
  val dir = Path.of(shipParams.path).toAbsolutePath().normalize()
  // A root already present isn't added twice. The workspace is named by the folder's last segment,
  // or by the whole path for a root that has none.
  change {
    if (SharedWorkspaceRootEntity.all().none { it.dirAddress.path == dir }) {
      new(SharedWorkspaceRootEntity) { it[SharedWorkspaceRootEntity.DirAddressAttr] = DirAddress(dir) }
    }
    // Only a new workspace takes the id from WorkspaceImpl, so exactly one WorkspaceImpl must
    // exist when no workspace is current.
    val workspace = currentWorkspace() ?: new(WorkspaceEntity) {
      it[WorkspaceEntity.WorkspaceIdAttr] = WorkspaceImpl.single()[WorkspaceImpl.WorkspaceId]
      it[WorkspaceEntity.HostIdAttr] = ApplicationEntity.single().localServicesHostId
    }
    set(workspace, WorkspaceEntity.NameAttr, dir.fileName?.toString() ?: dir.toString())
  }
}

/**
 * Opens each of the files under "paths" (relative to the workspace root) as a view in a tab group of a window, which
 * becomes the focused one; a file that is open already or doesn't exist is not opened again. Answers the files opened.
 */
internal suspend fun openFiles(params: Map<String, Any?>): List<String> {
  val root = SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress?.path
  // "paths" must hold a list, or the cast throws. Relative entries resolve against the first root,
  // or against the working directory when there is no root. Absolute entries stay as given.
  val files = (params["paths"] as List<*>).map { (root?.resolve(it.toString()) ?: Path.of(it.toString())).toAbsolutePath().normalize() }
  files.filterNot { it.isRegularFile() }.forEach { Frontend.logger.info { "not opening $it: there is no such file" } }
  // distinct keeps one view for a file listed twice. Files are compared as normalized absolute
  // paths, both against each other and against open views.
  val toOpen = files.filter { file -> file.isRegularFile() && ViewEntity.all().none { it.fileAddress?.path == file } }.distinct()
  change {
    // The first tab group is used. Without one, a new group goes into the first window, which is
    // made if none exists.
    val tabGroup = TabGroupEntity.all().firstOrNull() ?: new(TabGroupEntity) {
      it[TabGroupEntity.windowAttr] = WindowEntity.all().firstOrNull() ?: new(WindowEntity)
    }
    toOpen.forEach { file ->
      val view = new(ViewEntity) { it[ViewEntity.fileAddressAttr] = FileAddress(file) }
      new(TabEntity) {
        it[TabEntity.viewAttr] = view
        it[TabEntity.tabGroupAttr] = tabGroup
      }
    }
    set(tabGroup.window, WindowEntity.lastFocusedAttr, System.currentTimeMillis())
  }
  return toOpen.map { it.toString() }
}

/** Records that this ship runs under a supervisor: the params it was started with, the supervisor's and the host's names. */
internal suspend fun withSupervisedState(params: Map<String, Any?>): SupervisedShipState {
  // Takes the params object itself or its JSON text. Anything else is turned to text and must
  // decode, so a missing value fails.
  val shipParams = when (val value = params["supervisedShipParams"]) {
    is SupervisedShipParams -> value
    else -> defaultJson.decodeFromString(SupervisedShipParams.serializer(), value.toString())
  }
  // A missing name is stored as the text "null".
  val state = SupervisedShipState(shipParams, params["supervisorName"].toString(), params["hostName"].toString())
  change {
    set(SupervisedShipStateEntity.singleOrNull() ?: new(SupervisedShipStateEntity), SupervisedShipStateEntity.ValueAttr, state)
  }
  return state
}

/** Opens a window in [windowManager] for each window entity that has none, and closes them when the frontend ends. */
internal fun windowManagerLoop(windowManager: WindowManager): suspend CoroutineScope.() -> Unit = {
  try {
    transactor().db.version.collect {
      // A window entity without an id has no native window yet.
      val unopened = WindowEntity.all().filter { it.id == null }
      // Setting the ids makes a new DB version, in which these windows are filtered out.
      if (unopened.isNotEmpty()) change { unopened.forEach { set(it, WindowEntity.idAttr, windowManager.openWindow()) } }
    }
  }
  finally {
    // Also runs on cancellation, closing every window that has an id.
    WindowEntity.all().mapNotNull { it.id }.forEach(windowManager::closeWindow)
  }
}

/** What the window manager runs when the user asks to quit: the quit handler, on the frontend's kernel. */
internal fun quitHandlerBlock(transactor: Transactor, quitHandler: QuitHandler): suspend () -> Unit = {
  withContext(KernelContextElement(transactor)) { quitHandler.quit() }
}
