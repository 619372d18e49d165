/*
 * Stand-in for androidx.appcompat's ActionMenuView, which no reachable registry serves: a
 * ViewGroup with only the two callback fields that WrapperHolder reads.
 */
package androidx.appcompat.widget

import android.content.Context
import android.view.ViewGroup
import unnamed.MenuCallback

open class ActionMenuView(context: Context) : ViewGroup(context) {
    @JvmField var menuItemClickListener: Any? = null
    @JvmField var menuCallback: MenuCallback? = null

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
