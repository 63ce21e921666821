/*
 * Passes the window manager to bringToFrontLastFocusedWindow and adds no other behavior.
 */
package fleet.ship.desktop

import noria.windowManagement.api.WindowManager

internal suspend fun bringLastFocusedWindowToFront(
  windowManager: WindowManager,
) {
  bringToFrontLastFocusedWindow(windowManager)
}
