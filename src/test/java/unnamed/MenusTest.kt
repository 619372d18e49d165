/*
 * Drives WrapperHolder against three menu-side targets under Robolectric, advancing the main
 * looper by hand so that delayed work runs at exact times. One test checks the delayed submenu
 * switch on a CascadingPopup. One checks callback forwarding through an ActionMenuView. One checks
 * closing and forwarding through a PopupPresenter whose callback records what it is told.
 */
package unnamed

import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    /**
     * Moves the paused main looper's clock forward by millis and runs each task due by then, so a
     * test can pin a delay to the millisecond.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun scheduleNextOpensTheSubmenuAfter200Ms() {
        val a = MenuModel()
        val b = MenuModel().apply { open() }
        val item = MenuItemModel(1, "more")
        val sub = SubMenuModel(a, item)
        val popup = CascadingPopup()
        popup.showingMenus.addAll(listOf(ShowingMenuInfo(a), ShowingMenuInfo(b)))
        val holder = WrapperHolder(popup, 0)
        holder.scheduleNext(a, item)
        idle(100)
        // The second call at 100 ms restarts the wait. Nothing has switched at 299 ms, and the
        // switch lands at 300 ms, which is 200 ms after the latest call rather than the first.
        holder.scheduleNext(a, item)
        idle(199)
        assertTrue(b.isOpen && !sub.isOpen)
        idle(1)
        assertTrue(!b.isOpen && sub.isOpen)

        sub.close(false)
        b.open()
        holder.scheduleNext(a, item)
        // A cancelled schedule opens nothing. Scheduling for a menu that is not among showingMenus
        // opens nothing either, so after 300 ms b is still the open menu.
        holder.cancelPending(a, item)
        holder.scheduleNext(MenuModel(), item)
        idle(300)
        assertTrue(b.isOpen && !sub.isOpen)
    }

    @Test
    fun actionMenuViewCallbacks() {
        val view = ActionMenuView(RuntimeEnvironment.getApplication())
        val holder = WrapperHolder(view, 0)
        val menu = MenuModel()
        val heard = ArrayList<Any>()
        // With neither listener set, selection reports false and dispatchMenu reaches nothing,
        // since the final list holds no entry from these calls.
        assertFalse(holder.onMenuItemSelected(menu, MenuItemModel(1, "item")))
        holder.dispatchMenu(menu)
        view.menuItemClickListener = MenuCallbackImpl(MenuCallbackImpl.Host(object : MenuCallbackImpl.Listener {
            override fun notifyItemSelected() {
                heard.add("selected")
            }
        }))
        view.menuCallback = object : MenuCallback {
            override fun onMenuItemSelected(menu: MenuModel, item: MenuItem) = true
            override fun dispatchMenu(menu: MenuModel) {
                heard.add(menu)
            }
        }
        // Selection still returns false here even though menuCallback would answer true; it is the
        // click listener that hears it, as the expected list shows.
        assertFalse(holder.onMenuItemSelected(menu, MenuItemModel(1, "item")))
        holder.dispatchMenu(menu)
        assertEquals(listOf("selected", menu), heard)
    }

    @Test
    fun presenterClosesTheRootAndForwardsSubmenus() {
        val root = MenuModel().apply { open() }
        val sub = SubMenuModel(SubMenuModel(root, MenuItemModel(1, "a")), MenuItemModel(2, "b"))
        val heard = ArrayList<Any>()
        val presenter = PopupPresenter(object : PresenterCallback {
            override fun notifyStateChanged(menu: MenuModel, closeAllMenus: Boolean) {
                heard.add(listOf(menu, root.isOpen, closeAllMenus))
            }
            override fun dispatchEvent(menu: MenuModel) = heard.add(menu)
        }, root)
        val holder = WrapperHolder(presenter, 0)
        // The recorded root.isOpen of false shows that the root was already closed when the
        // callback ran, and closeAllMenus arrives unchanged.
        holder.notifyStateChanged(sub, true)
        assertTrue(holder.dispatchEvent(sub))
        // Only submenus are forwarded: the root gives false and leaves no entry, and once the
        // callback is cleared even a submenu gives false.
        assertFalse(holder.dispatchEvent(root))
        assertEquals(listOf(listOf(sub, false, true), sub), heard)
        presenter.callback = null
        assertFalse(holder.dispatchEvent(sub))
    }
}
