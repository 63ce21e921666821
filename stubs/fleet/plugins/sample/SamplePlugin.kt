// Stand-in for a product plugin: a sample contributing a ship command and post-installation hooks.
package fleet.plugins.sample

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.ship.*
import fleet.dock.connectors.PostInstallationType
import fleet.kernel.plugins.Plugin
import java.io.File
import kotlinx.coroutines.*
import org.slf4j.LoggerFactory

/**
 * "frontend" layer: the ship command `wordCount` (param `path`: answers the number of words in that file).
 * "frontend" and "workspace" layers: a post-installation hook per type, logging "<layer>:<type>" and appending it as a line
 * to the file named by the `fleet.postinstall.log` property.
 */
class SamplePlugin : Plugin {
  override val id = "sample"

  override fun ChangeScope.load(layer: String) {
    if (layer == "frontend") shipCommandHandler("wordCount") { params ->
      withContext(Dispatchers.IO) { File(params.getValue("path") as String).readText() }.split(Regex("\\s+")).count { it.isNotEmpty() }
    }
    if (layer == "frontend" || layer == "workspace") PostInstallationType.entries.forEach { type ->
      postInstallHook(type) {
        logger.info("post-install hook ran: {}:{}", layer, type)
        System.getProperty("fleet.postinstall.log")?.let { withContext(Dispatchers.IO) { synchronized(logger) { File(it).appendText("$layer:$type\n") } } }
      }
    }
  }

  private companion object {
    val logger = LoggerFactory.getLogger(SamplePlugin::class.java)
  }
}
