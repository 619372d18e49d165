package unnamed

import android.os.Looper
import androidx.appcompat.widget.ActionMenuView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun scheduleNextOpensTheSubmenuAfter200Ms() {
        val a = MenuModel()
        val b = MenuModel().apply { open() }
        val item = MenuItemModel(1, "more")
        val sub = SubMenuModel(a, item)
        val popup = CascadingPopup()
        popup.showingMenus.add(ShowingMenuInfo(a))
        popup.showingMenus.add(ShowingMenuInfo(b))
        val holder = WrapperHolder(popup, 0)

        holder.scheduleNext(a, item)
        looper.idleFor(Duration.ofMillis(100))
        holder.scheduleNext(a, item)
        looper.idleFor(Duration.ofMillis(199))
        assertTrue(b.isOpen && !sub.isOpen)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(!b.isOpen && sub.isOpen)

        sub.close(false)
        b.open()
        holder.scheduleNext(a, item)
        holder.cancelPending(a, item)
        holder.scheduleNext(MenuModel(), item)
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(b.isOpen && !sub.isOpen)
    }

    @Test
    fun actionMenuViewCallbacks() {
        val view = ActionMenuView(RuntimeEnvironment.getApplication())
        val holder = WrapperHolder(view, 0)
        var told = 0
        val menu = MenuModel()
        val item = MenuItemModel(1, "item")
        assertFalse(holder.onMenuItemSelected(menu, item))
        view.C = MenuCallbackImpl(MenuCallbackImpl.Host(object : MenuCallbackImpl.Listener {
            override fun notifyItemSelected() {
                told++
            }
        }))
        assertFalse(holder.onMenuItemSelected(menu, item))
        assertEquals(1, told)

        holder.dispatchMenu(menu)
        var dispatched: MenuModel? = null
        view.x = object : MenuCallback {
            override fun onMenuItemSelected(menu: MenuModel, item: android.view.MenuItem) = true
            override fun dispatchMenu(menu: MenuModel) {
                dispatched = menu
            }
        }
        holder.dispatchMenu(menu)
        assertSame(menu, dispatched)
    }

    @Test
    fun presenterClosesTheRootAndForwardsSubmenus() {
        val root = MenuModel().apply { open() }
        val sub = SubMenuModel(SubMenuModel(root, MenuItemModel(1, "a")), MenuItemModel(2, "b"))
        val heard = ArrayList<Any>()
        val callback = object : PresenterCallback {
            override fun notifyStateChanged(menu: MenuModel, z: Boolean) {
                heard.add(root.isOpen to z)
            }
            override fun dispatchEvent(menu: MenuModel): Boolean = heard.add(menu)
        }
        val presenter = PopupPresenter(callback, root)
        val holder = WrapperHolder(presenter, 0)

        holder.notifyStateChanged(sub, true)
        assertEquals(listOf<Any>(false to true), heard)
        assertTrue(holder.dispatchEvent(sub))
        assertSame(sub, heard.last())
        assertFalse(holder.dispatchEvent(root))
        assertEquals(2, heard.size)
        presenter.callback = null
        assertFalse(holder.dispatchEvent(sub))
        assertNull(presenter.callback)
    }
}
