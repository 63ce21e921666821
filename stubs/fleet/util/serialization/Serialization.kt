// Stand-in for fleet.util.serialization: the shared JSON setup.
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
