// Stand-in for the window system's helpers: the window manager and file manager on a context, quit handlers, asset fonts.
package noria.windowManagement.extensions

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

fun getWindowManager(context: CoroutineContext): WindowManager =
  requireNotNull(context[WindowManager]) { "no WindowManager on coroutine context" }

/** [handler] runs when the user asks to quit ([WindowManager.requestQuit]); one per ship [id]. */
fun WindowManager.putQuitHandler(id: String, handler: suspend () -> Unit) {
  quitHandlers[id] = handler
}

fun WindowManager.removeQuitHandler(id: String) {
  quitHandlers.remove(id)
}

suspend fun WindowManager.awaitRegisteredAssetFontPaths(): List<String> = withContext(Dispatchers.IO) { assetFontPaths }

fun CoroutineContext.getFileManager(): FileManager = this[FileManager] ?: FileManager()
