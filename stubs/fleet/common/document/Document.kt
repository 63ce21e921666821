// Stand-in for fleet.common.document: scratch documents (documents not backed by a file).
package fleet.common.document

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class ScratchDocumentEntity : Entity() {
  companion object : EntityType<ScratchDocumentEntity>(ScratchDocumentEntity::class.java, ::ScratchDocumentEntity) {
    val TitleAttr = attr<String>("title")
  }
}

val ScratchDocumentEntity.title: String get() = this[ScratchDocumentEntity.TitleAttr]
