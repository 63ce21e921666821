/*
 * Forwards the local workspace parameters to initializeOpenLocalWorkspace within the caller's
 * coroutine scope.
 */
package fleet.ship.desktop

import fleet.dock.connectors.LocalWorkspaceParams

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.initializeOpenWorkspace(shipParams: LocalWorkspaceParams): Unit = initializeOpenLocalWorkspace(shipParams)
