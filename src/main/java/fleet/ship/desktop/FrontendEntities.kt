/*
 * Declares the rhizomedb entity types that the desktop frontend reads and writes, along with the
 * frontend's logger and the FUS event id for freeze reports. The attributes are declared on each
 * type's companion object, and changes read and set them through those attribute values.
 * FrontendExistEntity is the only persistent type here: its two timestamps are stored as text
 * through InstantText. The frontendExists change keeps at most one such entity and refreshes it
 * each time it runs.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.PersistentEntityType
import fleet.reporting.fus.api.EventId
import fleet.reporting.fus.api.FusApi
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** The frontend's logger. */
object Frontend {
  val logger: KLogger = logger<Frontend>()
}

/** The FUS events of the ship's freeze reports. */
object FreezeReports {
  val freezeEvent = EventId("ship.freeze", "slow.change")
}

/** The workspace this frontend shows, with the FUS API its events go to. */
class WorkspaceImpl : Entity() {
  companion object : EntityType<WorkspaceImpl>(WorkspaceImpl::class.java, ::WorkspaceImpl) {
    /**
     * initializeOpenLocalWorkspace reads this through WorkspaceImpl.single(), so one WorkspaceImpl
     * must exist before a local workspace is opened.
     */
    val WorkspaceId = attr<fleet.api.WorkspaceId>("workspaceId")
    val FusApiKey = attr<FusApi>("fusApi")
  }
}

class WorkspaceFusPropertiesEntity : Entity() {
  companion object : EntityType<WorkspaceFusPropertiesEntity>(WorkspaceFusPropertiesEntity::class.java, ::WorkspaceFusPropertiesEntity) {
    /**
     * This holds the workspace id as a plain String, unlike the typed id on WorkspaceImpl.
     */
    val WorkspaceIdAttr = attr<String>("workspaceId")
  }
}

enum class AIAssistantVisibility { ALWAYS }

class AIAssistantGlobalPreferencesEntity : Entity() {
  companion object : EntityType<AIAssistantGlobalPreferencesEntity>(AIAssistantGlobalPreferencesEntity::class.java, ::AIAssistantGlobalPreferencesEntity) {
    val aiAssistantVisibilityPreference = attr<AIAssistantVisibility>("visibility")
    /**
     * Unit has a single value, so this attribute carries nothing beyond being present on the
     * entity.
     */
    val uniqueIndicator = attr<Unit>("unique")
  }
}

class AIAssistantContextSharingEntity : Entity() {
  companion object : EntityType<AIAssistantContextSharingEntity>(AIAssistantContextSharingEntity::class.java, ::AIAssistantContextSharingEntity) {
    val contextEnabledAttr = attr<Boolean>("contextEnabled")
  }
}

class AIAssistantDeveloperPreferencesEntity : Entity() {
  companion object : EntityType<AIAssistantDeveloperPreferencesEntity>(AIAssistantDeveloperPreferencesEntity::class.java, ::AIAssistantDeveloperPreferencesEntity) {
    val AIAssistantShowDebugInfoAttr = attr<Boolean>("showDebugInfo")
  }
}

class AiFusApiEntity : Entity() {
  companion object : EntityType<AiFusApiEntity>(AiFusApiEntity::class.java, ::AiFusApiEntity) {
    val FusApiAttr = attr<FusApi>("fusApi")
  }
}

/** When this frontend was first created and last loaded; kept in the dock's storage from one start to the next. */
class FrontendExistEntity : Entity() {
  val creationTime by CreationTimeAttr
  val lastLoadedTime by LastLoadedTimeAttr

  companion object : EntityType<FrontendExistEntity>(FrontendExistEntity::class.java, ::FrontendExistEntity), PersistentEntityType {
    val CreationTimeAttr = attr<Instant?>("creationTime")
    val LastLoadedTimeAttr = attr<Instant?>("lastLoadedTime")

    /**
     * Only the attributes listed here are persisted, and each is paired with the serializer that
     * writes its value.
     */
    override val persistentAttributes: Map<Attribute<*>, KSerializer<*>> = mapOf(CreationTimeAttr to InstantText, LastLoadedTimeAttr to InstantText)
  }
}

/**
 * Writes an Instant as its ISO-8601 text through toString and reads it back with Instant.parse,
 * which accepts that format. Text in any other form makes parse throw a DateTimeParseException.
 */
private object InstantText : KSerializer<Instant> {
  override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

/** Marks that the supervisor launched its workspace. */
class LaunchedWorkspaceChange : Entity() {
  companion object : EntityType<LaunchedWorkspaceChange>(LaunchedWorkspaceChange::class.java, ::LaunchedWorkspaceChange)
}

/** Creates the frontend's [FrontendExistEntity] on its first start and touches it on every load. */
internal val frontendExists: ChangeScope.() -> Unit = {
  val now = Instant.now()
  val existing = FrontendExistEntity.singleOrNull()
  if (existing == null) {
    // On the first run, both attributes get the same now value, so the creation time equals the
    // last loaded time until the next load.
    new(FrontendExistEntity) {
      it[FrontendExistEntity.CreationTimeAttr] = now
      it[FrontendExistEntity.LastLoadedTimeAttr] = now
    }
  }
  else {
    set(existing, FrontendExistEntity.LastLoadedTimeAttr, now)
  }
}
