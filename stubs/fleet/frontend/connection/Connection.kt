// Stand-in for fleet.frontend.connection: the state of a ship run under a supervisor.
package fleet.frontend.connection

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.connectors.SupervisedShipParams

data class SupervisedShipState(val shipParams: SupervisedShipParams, val supervisorName: String, val hostName: String)

class SupervisedShipStateEntity : Entity() {
  val value by ValueAttr

  companion object : EntityType<SupervisedShipStateEntity>(SupervisedShipStateEntity::class.java, ::SupervisedShipStateEntity) {
    val ValueAttr = attr<SupervisedShipState?>("value")
  }
}
