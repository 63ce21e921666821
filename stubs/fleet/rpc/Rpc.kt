// Stand-in for fleet.rpc: descriptors of remote APIs.
package fleet.rpc

/** A remote API: an interface whose functions all suspend, take strings and answer lists of strings. */
class RemoteApiDescriptor<T : Any>(val api: Class<T>)

inline fun <reified T : Any> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class.java)
