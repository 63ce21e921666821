/*
 * Builds a change block for the Air frontend. When run in a ChangeScope, it first registers a
 * fixed map of setting defaults, then calls initAppEntities with the ship, host and theme
 * arguments and the string "Air".
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.HostId
import fleet.common.settings.settingDefaults
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.ship.LocalFsd
import fleet.themes.DefaultTheme

/**
 * Only localFsd.localFsdHostId is passed on. The returned lambda does nothing until a caller runs
 * it inside a change.
 */
internal fun airFrontendInit(
        shipParams: LocalWorkspaceParams,
        shipScope: ShipScope,
        shipId: ShipId,
        host: HostId,
        localFsd: LocalFsd,
        defaultTheme: DefaultTheme,
    ): ChangeScope.() -> Unit = { settingDefaults(mapOf("air.ai.enabled" to true,
                                                        "air.ai.applyDiff" to true,
                                                        "air.ai.includeFileStructureContext" to true,
                                                        "ui.experimental.islandsEnabled" to true,
                                                        "theme" to "islands_dark",
                                                        "ai.chat.feedback.link" to false)); initAppEntities(shipParams, shipScope, shipId, host, localFsd.localFsdHostId, defaultTheme, "Air")
}
