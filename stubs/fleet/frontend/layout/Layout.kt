// Stand-in for the frontend's window layout model: windows, their tab groups and the tabs that show views.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.navigation.FileAddress
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change
import noria.windowManagement.api.WindowManager

class WindowEntity : Entity() {
  /** Given when the window system opens the window. */
  val id by idAttr
  /** When the window was last brought to front, in epoch milliseconds. */
  val lastFocused by lastFocusedAttr

  companion object : EntityType<WindowEntity>(WindowEntity::class.java, ::WindowEntity) {
    val idAttr = attr<Long?>("id")
    val lastFocusedAttr = attr<Long?>("lastFocused")
  }
}

class TabGroupEntity : Entity() {
  val window by windowAttr

  companion object : EntityType<TabGroupEntity>(TabGroupEntity::class.java, ::TabGroupEntity) {
    val windowAttr = attr<WindowEntity>("window")
  }
}

/** A [view] as a tab of a tab group. */
class TabEntity : Entity() {
  val view by viewAttr

  companion object : EntityType<TabEntity>(TabEntity::class.java, ::TabEntity) {
    val viewAttr = attr<ViewEntity>("view")
    val tabGroupAttr = attr<TabGroupEntity?>("tabGroup")
  }
}

val ViewEntity.tab: TabEntity? get() = TabEntity.all().firstOrNull { it.view == this }
val TabEntity.tabGroup: TabGroupEntity? get() = this[TabEntity.tabGroupAttr]
val ViewEntity.fileAddress: FileAddress? get() = this[ViewEntity.fileAddressAttr]

fun lastFocusedWindowOrNull(): WindowEntity? =
  WindowEntity.all().filter { it.lastFocused != null }.maxByOrNull { it.lastFocused!! }

/** Brings the (open) window to front in [windowManager] and records the time in the entity. */
suspend fun bringWindowToFront(windowEntity: WindowEntity, windowManager: WindowManager) {
  windowManager.bringToFront(checkNotNull(windowEntity.id) { "window is not open" })
  change { set(windowEntity, WindowEntity.lastFocusedAttr, System.currentTimeMillis()) }
}
