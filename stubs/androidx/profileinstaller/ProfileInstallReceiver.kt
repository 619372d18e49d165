/*
 * Stand-in for androidx.profileinstaller's ProfileInstallReceiver, which no reachable registry
 * serves: a BroadcastReceiver that does nothing by itself.
 */
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class ProfileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
