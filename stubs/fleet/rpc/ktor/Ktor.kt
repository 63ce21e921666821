// Stand-in for the direct transport: a TCP connection straight to the workspace server.
package fleet.rpc.ktor

import fleet.net.HttpClientEngine
import fleet.net.connect
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.SocketConnection
import fleet.rpc.core.hello

/** [addressProvider] answers the server's "host:port"; it is asked again on every connect. */
fun ktorTransportFactory(engine: HttpClientEngine, addressProvider: suspend () -> String): FleetTransportFactory =
  FleetTransportFactory { clientId, route -> SocketConnection(engine.connect(listOf(addressProvider()))).hello(clientId, route) }
