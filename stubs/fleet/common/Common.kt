// Stand-in for fleet.common: the workspace entity, FUS API entities, the common instruction set and the kernel's local persistence.
package fleet.common

import com.jetbrains.rhizomedb.*
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.*
import fleet.kernel.rebase.InstructionSet
import fleet.reporting.fus.api.FusApi
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.*

val commonInstructionSet = InstructionSet("common")

data class DirectAccessAddress(val ip: String, val port: Int)

/** The workspace; open, so that a richer workspace entity can extend it and still be found by [currentWorkspace]. */
open class WorkspaceEntity : Entity() {
  val name by NameAttr
  val workspaceHostId by HostIdAttr

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class.java, ::WorkspaceEntity) {
    val NameAttr = attr<String?>("name")
    val WorkspaceIdAttr = attr<WorkspaceId>("workspaceId")
    val HostIdAttr = attr<HostId>("hostId")
    val DirectAccessAddressAttr = attr<DirectAccessAddress?>("directAccessAddress")
  }
}

val WorkspaceEntity.workspaceId: WorkspaceId get() = this[WorkspaceEntity.WorkspaceIdAttr]
val WorkspaceEntity.directAccessAddress: DirectAccessAddress? get() = this[WorkspaceEntity.DirectAccessAddressAttr]

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().firstOrNull()

class FusApiEntity : Entity() {
  companion object : EntityType<FusApiEntity>(FusApiEntity::class.java, ::FusApiEntity) {
    val FusApiAttr = attr<FusApi>("fusApi")
    val KindAttr = attr<FusApiKind>("kind")
    val WorkspaceUidAttr = attr<UID>("workspaceUid")
  }
}

/** One entity per kind and workspace. */
fun createFusApiEntity(change: ChangeScope, fusApi: FusApi, kind: FusApiKind, workspaceUid: UID): FusApiEntity {
  val e = FusApiEntity.all().firstOrNull { it[FusApiEntity.KindAttr] == kind && it[FusApiEntity.WorkspaceUidAttr] == workspaceUid }
    ?: change.new(FusApiEntity) { it[FusApiEntity.KindAttr] = kind; it[FusApiEntity.WorkspaceUidAttr] = workspaceUid }
  return e.also { change.set(it, FusApiEntity.FusApiAttr, fusApi) }
}

/** Implemented by the companion of an entity type that [withLocalDbStorage] keeps: the attributes to keep and their serializers. */
interface PersistentEntityType {
  val persistentAttributes: Map<out Attribute<*>, KSerializer<*>>
}

/** Runs [body] with the current kernel's persistent entities kept in [storage] under [name]/[key]: loaded at the start, stored at the end. */
@Suppress("UNCHECKED_CAST")
suspend fun <T> withLocalDbStorage(name: String, key: String, storage: LocalStorage, body: suspend CoroutineScope.() -> T): T {
  val db = transactor().db
  fun typeOf(c: String) = runCatching { Class.forName(c).getField("Companion").get(null) }.getOrNull() as? PersistentEntityType
  change {
    storage["$name/$key"]?.let { Json.parseToJsonElement(it).jsonArray }?.forEach { stored ->
      val values = stored.jsonObject
      val type = typeOf(values.getValue("type").jsonPrimitive.content) ?: return@forEach
      new(type as EntityType<Entity>) { e ->
        type.persistentAttributes.forEach { (a, s) -> values[a.name]?.let { e[a as Attribute<Any?>] = Json.decodeFromJsonElement(s, it) } }
      }
    }
  }
  try {
    return coroutineScope(body)
  }
  finally {
    storage["$name/$key"] = JsonArray(db.entities.mapNotNull { e ->
      val type = typeOf(e.javaClass.name) ?: return@mapNotNull null
      JsonObject(type.persistentAttributes.mapNotNull { (a, s) -> e[a]?.let { a.name to Json.encodeToJsonElement(s as KSerializer<Any>, it) } }.toMap()
                   + ("type" to JsonPrimitive(e.javaClass.name)))
    }).toString()
  }
}
