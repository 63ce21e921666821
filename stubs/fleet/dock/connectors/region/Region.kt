// Stand-in for the dock's region lookup: lobby addresses are mapped to the user's region, taken from the `fleet.region` property.
package fleet.dock.connectors.region

/** Maps a lobby URL to the user's region by filling in its `{region}` placeholder; fails when no region is set. */
fun requireRegionUrlMapper(): (String) -> String {
  val region = System.getProperty("fleet.region", "eu")
  require(region.isNotBlank()) { "no region set in fleet.region" }
  return { url -> url.replace("{region}", region) }
}
