/*
 * Stand-in for androidx.coordinatorlayout's CoordinatorLayout, which no reachable registry
 * serves: a ViewGroup with the stored insets, the top-inset flag and CoordinatorChildParams as
 * its children's default layout params.
 */
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.ViewGroup
import unnamed.CoordinatorChildParams
import unnamed.WindowInsetsData

open class CoordinatorLayout(context: Context) : ViewGroup(context) {
    @JvmField var lastInsets: WindowInsetsData? = null
    @JvmField var drawStatusBarBackground = false

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
        CoordinatorChildParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
