/*
 * The menu models, the cascading popup's hover timing and the menu callbacks that WrapperHolder
 * implements or calls.
 */
package unnamed

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.ActionProvider
import android.view.ContextMenu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View

open class MenuModel {
    @JvmField var isOpen = false

    /**
     * SubMenuModel overrides this to walk up to the top-level menu.
     */
    open fun rootMenu(): MenuModel = this

    fun open() {
        isOpen = true
    }

    /**
     * Only clears this menu's isOpen. Submenus opened from it keep their own flag.
     */
    fun close(closeAllMenus: Boolean) {
        isOpen = false
    }

    /** Opens the item's submenu when the item has one and is enabled. */
    fun openSubMenu(item: MenuItemModel): Boolean {
        val subMenu = item.subMenuModel
        if (subMenu == null || !item.isEnabled) return false
        // Opening does not close sibling submenus; HoverRunnable closes the next showing menu
        // before calling this.
        subMenu.open()
        return true
    }
}

/**
 * parentMenu is the menu that owns item.
 */
class SubMenuModel(@JvmField val parentMenu: MenuModel, @JvmField val item: MenuItemModel) : MenuModel() {
    init {
        // Registers itself on the item, so hasSubMenu turns true and openSubMenu finds it. A
        // second SubMenuModel for the same item replaces the first.
        item.subMenuModel = this
    }

    /**
     * Recurses through the parents until a plain MenuModel answers with itself.
     */
    override fun rootMenu(): MenuModel = parentMenu.rootMenu()
}

/**
 * An item of a MenuModel. Its submenu is a SubMenuModel, not an android.view.SubMenu, so
 * getSubMenu gives null and subMenuModel holds it.
 */
class MenuItemModel(private val id: Int, private var title: CharSequence?) : MenuItem {
    @JvmField var subMenuModel: SubMenuModel? = null
    /**
     * Starts enabled. While this is false, openSubMenu refuses to open the item's submenu.
     */
    private var enabled = true

    override fun getItemId(): Int = id
    override fun getGroupId(): Int = 0
    override fun getOrder(): Int = 0
    /**
     * Only the CharSequence title and the enabled state are kept. The other setters return this
     * and change nothing.
     */
    override fun setTitle(title: CharSequence?): MenuItem = apply { this.title = title }
    override fun setTitle(title: Int): MenuItem = this
    override fun getTitle(): CharSequence? = title
    override fun setTitleCondensed(title: CharSequence?): MenuItem = this
    /**
     * The condensed title is the full title.
     */
    override fun getTitleCondensed(): CharSequence? = title
    override fun setIcon(icon: Drawable?): MenuItem = this
    override fun setIcon(iconRes: Int): MenuItem = this
    override fun getIcon(): Drawable? = null
    override fun setIntent(intent: Intent?): MenuItem = this
    override fun getIntent(): Intent? = null
    override fun setShortcut(numericChar: Char, alphaChar: Char): MenuItem = this
    override fun setNumericShortcut(numericChar: Char): MenuItem = this
    override fun getNumericShortcut(): Char = '\u0000'
    override fun setAlphabeticShortcut(alphaChar: Char): MenuItem = this
    override fun getAlphabeticShortcut(): Char = '\u0000'
    override fun setCheckable(checkable: Boolean): MenuItem = this
    override fun isCheckable(): Boolean = false
    override fun setChecked(checked: Boolean): MenuItem = this
    override fun isChecked(): Boolean = false
    override fun setVisible(visible: Boolean): MenuItem = this
    override fun isVisible(): Boolean = true
    override fun setEnabled(enabled: Boolean): MenuItem = apply { this.enabled = enabled }
    override fun isEnabled(): Boolean = enabled
    override fun hasSubMenu(): Boolean = subMenuModel != null
    override fun getSubMenu(): SubMenu? = null
    override fun setOnMenuItemClickListener(listener: MenuItem.OnMenuItemClickListener?): MenuItem = this
    override fun getMenuInfo(): ContextMenu.ContextMenuInfo? = null
    override fun setShowAsAction(actionEnum: Int) {}
    override fun setShowAsActionFlags(actionEnum: Int): MenuItem = this
    override fun setActionView(view: View?): MenuItem = this
    override fun setActionView(resId: Int): MenuItem = this
    override fun getActionView(): View? = null
    override fun setActionProvider(actionProvider: ActionProvider?): MenuItem = this
    override fun getActionProvider(): ActionProvider? = null
    override fun expandActionView(): Boolean = false
    override fun collapseActionView(): Boolean = false
    override fun isActionViewExpanded(): Boolean = false
    override fun setOnActionExpandListener(listener: MenuItem.OnActionExpandListener?): MenuItem = this
}

class ShowingMenuInfo(@JvmField val menu: MenuModel)

class CascadingPopup {
    /**
     * Bound to the main looper, so runnables posted to it run on the main thread.
     */
    @JvmField val hoverHandler = Handler(Looper.getMainLooper())
    /**
     * The menus on screen, each wrapped in a ShowingMenuInfo.
     */
    @JvmField val showingMenus = ArrayList<ShowingMenuInfo>()
}

/** Closes the next showing menu, if any, and opens the hovered item's submenu. */
class HoverRunnable(
    private val holder: WrapperHolder,
    private val next: ShowingMenuInfo?,
    private val item: MenuItemModel,
    private val menu: MenuModel,
) : Runnable {
    override fun run() {
        // A null next closes nothing. close gets closeAllMenus false.
        next?.menu?.close(false)
        // Whether the submenu opened is dropped, so a disabled item just leaves its submenu
        // closed.
        menu.openSubMenu(item)
    }
}

interface ItemHoverListener {
    fun scheduleNext(menu: MenuModel, item: MenuItemModel)
    fun cancelPending(menu: MenuModel, item: MenuItem)
}

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean
    fun dispatchMenu(menu: MenuModel)
}

interface PresenterCallback {
    fun notifyStateChanged(menu: MenuModel, closeAllMenus: Boolean)
    fun dispatchEvent(menu: MenuModel): Boolean
}

/**
 * callback is mutable and may be null.
 */
class PopupPresenter(@JvmField var callback: PresenterCallback?, @JvmField val menu: MenuModel)

class MenuCallbackImpl(@JvmField val host: Host) {
    class Host(@JvmField val handler: Listener)

    /** The caller's listener for item selections. */
    interface Listener {
        fun notifyItemSelected()
    }
}
