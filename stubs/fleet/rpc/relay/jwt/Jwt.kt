// Stand-in for JWK thumbprints: the key digest a workspace session is known by in the lobby.
package fleet.rpc.relay.jwt

data class JWKThumbprint(val value: String)
