// Stand-in for the frontend's sign-in: sign-in is not rebuilt, so a client has no token.
package fleet.frontend.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

fun clientAuthorizationFlow(): Flow<String?> = flowOf(null)
