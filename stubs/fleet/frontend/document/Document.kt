// Stand-in for fleet.frontend.document: documents over local files, edited in memory and written back by autosave.
package fleet.frontend.document

import com.jetbrains.rhizomedb.*
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The text of a file; editing it marks it unsaved. */
class Document(val path: Path, text: String) {
  @Volatile var saved = true
    internal set
  @Volatile var text = text
    set(value) {
      field = value
      saved = false
    }
}

class DocumentApi {
  private val documents = ConcurrentHashMap<Path, Document>()

  /** The document of the file at [path], read when first opened. */
  fun open(path: Path): Document = documents.computeIfAbsent(path.toAbsolutePath().normalize()) { Document(it, Files.readString(it)) }

  /** Writes every unsaved document back to its file; not suspending, so it works in a cancelled coroutine too. */
  fun autoSaveAll() = documents.values.filter { !it.saved }.forEach {
    Files.writeString(it.path, it.text)
    it.saved = true
  }
}

class FrontendDocumentApiHolder : Entity() {
  val api by ApiAttr

  companion object : EntityType<FrontendDocumentApiHolder>(FrontendDocumentApiHolder::class.java, ::FrontendDocumentApiHolder) {
    val ApiAttr = attr<DocumentApi>("api")
  }
}

fun localDocumentApiExt(changeScope: ChangeScope) = changeScope.new(FrontendDocumentApiHolder) { it[FrontendDocumentApiHolder.ApiAttr] = DocumentApi() }
