/*
 * Parses the captured local settings as JSON, then builds the current frontend user from them
 * inside a non-blocking kernel change and returns that entity.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.capturedLocalSettings
import fleet.frontend.user.CurrentUserEntity
import fleet.kernel.hackyNonBlockingChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

internal suspend fun loadFrontendSettings(
    shipBundle: ShipBundle,
    shipScope: CoroutineScope,
    userId: UserId,
): CurrentUserEntity {
    // Settings whose value isn't valid JSON are skipped
    val parsedLocalSettings = capturedLocalSettings()
        ?.mapNotNull { (key, value) -> runCatching { Json.parseToJsonElement(value) }.getOrNull()?.let { key to it } }
        ?.toMap()
    // When capturedLocalSettings returns null, localSettings is null too, and for duplicate keys
    // toMap keeps the last one; for example, a value of true parses and is kept, while { fails and
    // is dropped.
    return hackyNonBlockingChange(
        change = {
            buildFrontendUser(
                shipBundle = shipBundle,
                shipScope = shipScope,
                localSettings = parsedLocalSettings,
                userIdMapping = userId
            )
        }
    )
}
