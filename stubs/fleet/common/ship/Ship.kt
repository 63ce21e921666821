// Stand-in for fleet.common.ship: ship commands and post-installation hooks, contributed by plugins as entities.
package fleet.common.ship

import com.jetbrains.rhizomedb.*
import fleet.dock.connectors.PostInstallationType

fun interface ShipCommandHandler {
  suspend fun perform(params: Map<String, Any?>): Any?
}

class ShipCommandHandlerEntity : Entity() {
  companion object : EntityType<ShipCommandHandlerEntity>(ShipCommandHandlerEntity::class.java, ::ShipCommandHandlerEntity) {
    val CommandAttr = attr<String>("command")
    val HandlerAttr = attr<ShipCommandHandler>("handler")
  }
}

class PostInstallHookEntity : Entity() {
  companion object : EntityType<PostInstallHookEntity>(PostInstallHookEntity::class.java, ::PostInstallHookEntity) {
    val TypeAttr = attr<PostInstallationType>("type")
    val HookAttr = attr<suspend () -> Unit>("hook")
  }
}

fun ChangeScope.shipCommandHandler(command: String, handler: ShipCommandHandler) =
  new(ShipCommandHandlerEntity) { it[ShipCommandHandlerEntity.CommandAttr] = command; it[ShipCommandHandlerEntity.HandlerAttr] = handler }

fun ChangeScope.postInstallHook(type: PostInstallationType, hook: suspend () -> Unit) =
  new(PostInstallHookEntity) { it[PostInstallHookEntity.TypeAttr] = type; it[PostInstallHookEntity.HookAttr] = hook }

fun findShipCommandHandler(command: String): ShipCommandHandler? =
  ShipCommandHandlerEntity.all().firstOrNull { it[ShipCommandHandlerEntity.CommandAttr] == command }?.get(ShipCommandHandlerEntity.HandlerAttr)

fun PostInstallationType.postInstallHooks(): List<suspend () -> Unit> =
  PostInstallHookEntity.all().filter { it[PostInstallHookEntity.TypeAttr] == this }.map { it[PostInstallHookEntity.HookAttr] }
