// Stand-in for the frontend UI's kernel access: composing against one kernel's entities.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.DB
import fleet.kernel.Transactor
import noria.NoriaContext

context(c: NoriaContext)
fun withKernel(kernel: Transactor, content: NoriaContext.() -> Unit) = DB.withBound(kernel.db) { c.content() }
