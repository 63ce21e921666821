/*
 * Seeds application entities inside a database change, inside a tracing span. It sets up the
 * document API extension and the local settings watcher, then creates a host user only if none
 * exists yet.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.frontend.document.localDocumentApiExt
import fleet.frontend.fsd.watchLocalSettings
import fleet.frontend.user.HostUserEntity
import fleet.frontend.user.initHostUser
import fleet.tracing.span

internal data class InitAppEntitiesChange(
  val initAppEntities: ChangeScope.() -> Unit,
  val isRemote: Boolean,
  val shipParams: Any?,
) {
  context(c: ChangeScope) operator fun invoke() {
    span("init app entities") {
      initAppEntities(c)
      localDocumentApiExt(c)
      c.watchLocalSettings()
      if (HostUserEntity.all().isEmpty()) {
        if (isRemote) {
          // If shipParams is null or not a ConnectToRemoteWorkspace, the safe cast gives null and
          // no host user is created.
          val params = shipParams as? ConnectToRemoteWorkspace
          // remote workspaces only get a host user when they are ad-hoc
          if (params?.isAdHoc == true) {
            c.initHostUser()
          }
        } else c.initHostUser()
      }
    }
  }
}
