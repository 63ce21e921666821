// Stand-in for the rhizomedb entity store: entities with typed attributes, held in one in-memory DB per kernel.
package com.jetbrains.rhizomedb

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow

class Attribute<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  operator fun getValue(entity: Entity, property: KProperty<*>): T = entity.values[this] as T
  override fun toString(): String = name
}

/** An entity: a bag of attribute values; its type's companion is its [EntityType]. */
abstract class Entity {
  val eid: Long = nextEid.incrementAndGet()
  internal val values = java.util.concurrent.ConcurrentHashMap<Attribute<*>, Any?>()
  internal var db: DB? = null

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(attribute: Attribute<T>): T = values[attribute] as T
  operator fun <T> set(attribute: Attribute<T>, value: T) {
    if (value == null) values.remove(attribute) else values[attribute] = value
  }

  private companion object {
    val nextEid = AtomicLong()
  }
}

abstract class EntityType<E : Entity>(private val entityClass: Class<E>, internal val create: () -> E) {
  fun <T> attr(name: String): Attribute<T> = Attribute("${entityClass.simpleName}/$name")
  fun all(): List<E> = DB.current().entities.filterIsInstance(entityClass)
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()
}

/** The entities of one kernel; [version] moves on with every change, for readers that wait on a condition. */
class DB {
  val entities = CopyOnWriteArrayList<Entity>()
  val version = MutableStateFlow(0L)
  /** What other parts of the kernel keep per DB (plugin scopes, ...). */
  val extensions = java.util.concurrent.ConcurrentHashMap<Any, Any>()

  companion object {
    internal val bound = ThreadLocal<DB?>()
    fun current(): DB = bound.get() ?: error("no kernel on this thread: read entities inside a kernel context")
    fun <T> withBound(db: DB?, body: () -> T): T {
      val previous = bound.get()
      bound.set(db)
      try {
        return body()
      }
      finally {
        bound.set(previous)
      }
    }
  }
}

fun Entity.exists(): Boolean = db?.entities?.contains(this) == true

class ChangeScope(val db: DB) {
  fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit = {}): E =
    type.create().also { entity ->
      init(entity)
      entity.db = db
      db.entities.add(entity)
    }

  fun <T> set(entity: Entity, attribute: Attribute<T>, value: T) {
    entity[attribute] = value
  }

  fun delete(entity: Entity) {
    db.entities.remove(entity)
  }

  /** A value written the same by every peer that shares the entity. */
  fun <T> shared(value: T): T = value

  /** Creates the one entity of [type] with [value] as its content, unless it exists already. */
  fun <E : Entity> shared(type: EntityType<E>, value: Any): E =
    type.all().firstOrNull { it.values[contentAttribute] == value } ?: new(type) { it.values[contentAttribute] = value }

  private companion object {
    val contentAttribute = Attribute<Any>("shared/content")
  }
}
