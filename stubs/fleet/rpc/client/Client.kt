// Stand-in for the RPC client's identity.
package fleet.rpc.client

import fleet.util.UID

data class ClientId(val uid: UID)
