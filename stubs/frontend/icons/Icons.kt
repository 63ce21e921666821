// Stand-in for the frontend's resource reader: icons and other resources, read from the class path.
package frontend.icons

class FrontendResourceReader {
  fun read(path: String): ByteArray? = javaClass.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
}
