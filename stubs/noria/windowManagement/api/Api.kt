// Stand-in for the window system: headless windows known by id, quit handlers and asset fonts; nothing is drawn.
package noria.windowManagement.api

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

class WindowManager : AbstractCoroutineContextElement(WindowManager) {
  companion object Key : CoroutineContext.Key<WindowManager>

  private val nextId = AtomicLong()
  private val open = ConcurrentHashMap.newKeySet<Long>()
  internal val quitHandlers = ConcurrentHashMap<String, suspend () -> Unit>()

  val openWindows: Set<Long> get() = open

  /** The window last opened or brought to front. */
  @Volatile
  var frontWindow: Long? = null
    private set

  fun openWindow(): Long = nextId.incrementAndGet().also {
    open += it
    frontWindow = it
  }

  fun closeWindow(id: Long) {
    open -= id
    if (frontWindow == id) frontWindow = null
  }

  fun bringToFront(id: Long) {
    check(id in open) { "window $id is not open" }
    frontWindow = id
  }

  /** The user asks to quit: every registered quit handler runs. */
  suspend fun requestQuit() = quitHandlers.values.forEach { it() }

  /** The .ttf/.otf files in the folder named by `noria.fonts.dir`, else in the JDK's lib/fonts. */
  internal val assetFontPaths: List<String> by lazy {
    val dir = System.getProperty("noria.fonts.dir")?.let(Path::of) ?: Path.of(System.getProperty("java.home"), "lib", "fonts")
    if (!dir.isDirectory()) emptyList()
    else dir.listDirectoryEntries().filter { it.extension.lowercase() in setOf("ttf", "otf") }.map { it.toString() }.sorted()
  }
}

/** The host's file chooser; headless, there is nothing to show. */
class FileManager : AbstractCoroutineContextElement(FileManager) {
  companion object Key : CoroutineContext.Key<FileManager>
}
