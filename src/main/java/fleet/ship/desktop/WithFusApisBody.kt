/*
 * Adapts a scope-receiver body to a function of scope and FusApi, ignoring the FusApi and running
 * the body on the given scope.
 */
package fleet.ship.desktop

import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope

private class WithFusApisBody(private val body: suspend CoroutineScope.() -> Unit) : suspend (CoroutineScope, FusApi) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, fusApi: FusApi) {
    scope.body()
  }
}
