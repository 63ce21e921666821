// Stand-in for the rete query engine: queries here read the DB directly, so it only names the scope.
package fleet.kernel.rete

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = withContext(CoroutineName("rete"), body)
