// Stand-in for a product plugin: a sample that contributes a ship command and post-installation hooks.
package fleet.plugins.sample

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.ship.postInstallHook
import fleet.common.ship.shipCommandHandler
import fleet.dock.connectors.PostInstallationType
import fleet.kernel.plugins.Plugin
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * In the "frontend" layer: the ship command `wordCount` (param `path`: answers the number of words of that file).
 * In the "frontend" and "workspace" layers: a post-installation hook per type, which logs "<layer>:<type>" and appends it
 * as a line to the file named by the `fleet.postinstall.log` property.
 */
class SamplePlugin : Plugin {
  override val id: String = "sample"

  override fun ChangeScope.load(layer: String) {
    if (layer == "frontend") {
      shipCommandHandler("wordCount") { params ->
        val text = withContext(Dispatchers.IO) { Files.readString(Path.of(params.getValue("path") as String)) }
        text.split(Regex("\\s+")).count { it.isNotEmpty() }
      }
    }
    if (layer == "frontend" || layer == "workspace") {
      PostInstallationType.entries.forEach { type ->
        postInstallHook(type) {
          logger.info("post-install hook ran: {}:{}", layer, type)
          System.getProperty("fleet.postinstall.log")?.let { withContext(Dispatchers.IO) { synchronized(logger) { File(it).appendText("$layer:$type\n") } } }
        }
      }
    }
  }

  private companion object {
    val logger = LoggerFactory.getLogger(SamplePlugin::class.java)
  }
}
