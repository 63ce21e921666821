/*
 * Builds a change function that, when run in a database change scope, creates two FUS API entities
 * for the workspace: one Main and one Ai.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.WorkspaceId
import fleet.common.createFusApiEntity
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi

fun fusApiEntitiesChange(fusApi: FusApi, workspaceId: WorkspaceId, aiFusApi: FusApi): (ChangeScope) -> Unit =
  { change ->
    createFusApiEntity(change, fusApi, FusApiKind.Main, workspaceId.uid)
    createFusApiEntity(change, aiFusApi, FusApiKind.Ai, workspaceId.uid)
  }
