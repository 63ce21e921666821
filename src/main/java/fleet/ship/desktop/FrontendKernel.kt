package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.UserId
import fleet.common.commonInstructionSet
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.capturedLocalSettings
import fleet.frontend.user.CurrentUserEntity
import fleet.frontend.user.userNameFromSettingsOrDefault
import fleet.kernel.KernelContextElement
import fleet.kernel.Transactor
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.transactor
import fleet.kernel.waitForNotNull
import fleet.workspace.WorkspaceStorageSnapshotReadyEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json

/** The captured local settings as JSON values; settings that aren't valid JSON are skipped, and no settings give null. */
internal suspend fun parseLocalSettings(): Map<String, JsonElement>? =
  capturedLocalSettings()?.mapNotNull { (key, value) -> runCatching { Json.parseToJsonElement(value) }.getOrNull()?.let { key to it } }?.toMap()

/** Runs the frontend's body with its new kernel as the context's kernel. */
internal fun withFrontendTransactorBlock(body: suspend CoroutineScope.(Transactor) -> Unit): suspend CoroutineScope.(Transactor) -> Unit =
  { kernel -> withContext(KernelContextElement(kernel)) { body(kernel) } }

/**
 * The kernel is captured here, and the returned block ignores whichever kernel the calling context
 * carries.
 */
internal fun loadedKernelBlock(body: suspend CoroutineScope.(Transactor) -> Unit, kernel: Transactor): suspend CoroutineScope.() -> Unit =
  { body(kernel) }

/** The short-circuited frontend: a kernel that is a view of the common kernel's DB, on which the ship is loaded. */
internal suspend fun withFrontendKernelView(shipBundle: ShipBundle, userId: UserId, body: suspend CoroutineScope.() -> Unit) {
  // The view starts from the current DB of the context's kernel. It follows that DB with the same
  // common instruction set the leader encodes with.
  val view = Transactor(FollowerTransactorMiddleware(commonInstructionSet.encoder()), transactor().db)
  withContext(KernelContextElement(view)) {
    reteShipLoad(view, shipBundle, userId, body)
  }
}

/**
 * Suspends until the snapshot entity appears, with no timeout.
 */
internal suspend fun awaitWorkspaceStorageSnapshot(): WorkspaceStorageSnapshotReadyEntity =
  waitForNotNull { WorkspaceStorageSnapshotReadyEntity.singleOrNull() }

/** The frontend's user [userIdMapping], named by the local settings' `user.name`, else as the settings say. */
internal fun ChangeScope.buildFrontendUser(
  shipBundle: ShipBundle,
  shipScope: CoroutineScope,
  localSettings: Map<String, JsonElement>?,
  userIdMapping: UserId,
): CurrentUserEntity {
  // A missing user.name or a JSON null falls back to the settings. An object or array value makes
  // jsonPrimitive throw.
  val name = localSettings?.get("user.name")?.jsonPrimitive?.contentOrNull ?: userNameFromSettingsOrDefault()
  // There is one user per id: an existing one is reused, and only its name is overwritten on each
  // build.
  val user = CurrentUserEntity.all().firstOrNull { it.userId == userIdMapping }
    ?: return new(CurrentUserEntity) {
      it[CurrentUserEntity.UserIdAttr] = userIdMapping
      it[CurrentUserEntity.NameAttr] = name
    }
  set(user, CurrentUserEntity.NameAttr, name)
  return user
}
