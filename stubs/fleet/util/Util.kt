// Stand-in for fleet.util: unique ids, an atomic reference and network helpers.
package fleet.util

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.Serializable

/** A unique id; its text form is a UUID, and [fromString] refuses anything else. */
@Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
    fun fromString(id: String): UID = UID(UUID.fromString(id).toString().also { require(it == id.lowercase()) { "not a UID: $id" } })
  }
}

class AtomicRef<T>(value: T) : AtomicReference<T>(value)

object NetUtils {
  fun localHost(): InetAddress = InetAddress.getLoopbackAddress()
}
