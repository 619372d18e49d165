/*
 * Exercises WrapperHolder's window-insets, profile-install and web-message paths under
 * Robolectric. The insets test wires a CoordinatorLayout's listener to the holder and checks that
 * only changed insets are stored and handed to a child's behavior. The install test sends ordered
 * broadcasts and reads back the result codes and the log lines. The message test feeds
 * InvocationHandlers shaped like boundary objects to onPostMessage, first with the global
 * WebFeatures set filled and then with it emptied, and checks what reaches a BridgeMessageHandler.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.WebView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun insetsAreStoredOnlyWhenTheyChange() {
        val layout = CoordinatorLayout(context)
        val holder = WrapperHolder(layout, 0)
        // Routes the layout's inset dispatch through the holder and unwraps the returned
        // WindowInsetsData back to the platform type.
        layout.setOnApplyWindowInsetsListener { view, insets -> holder.onApplyWindowInsets(view, WindowInsetsData(insets)).impl }
        val seen = ArrayList<WindowInsetsData>()
        val behavior = object : InsetsListener {
            override fun onApplyWindowInsets(view: View, insets: WindowInsetsData) = insets.also { seen.add(it) }
        }
        // The child opts into fitsSystemWindows and carries the recording behavior, so the test
        // can count how often insets reach it.
        layout.addView(View(context).apply { fitsSystemWindows = true; layoutParams = CoordinatorChildParams(0, 0).also { it.behavior = behavior } })
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build()
        layout.dispatchApplyWindowInsets(insets)
        val stored = layout.lastInsets
        assertEquals(WindowInsetsData(insets), stored)
        // A 24 px top inset turns on the status-bar background, clears willNotDraw so that
        // background can be drawn, and asks for a new layout.
        assertTrue(layout.drawStatusBarBackground && !layout.willNotDraw() && layout.isLayoutRequested)
        layout.layout(0, 0, 100, 100)
        // Laying out first clears the layout request, so the final false shows that equal insets
        // sent again caused no new request, no new stored object and no second behavior call.
        layout.dispatchApplyWindowInsets(insets)
        assertSame(stored, layout.lastInsets)
        assertEquals(listOf(stored), seen)
        assertFalse(layout.isLayoutRequested)
    }

    @Test
    fun installResultsAreLoggedAndStoredOnTheReceiver() {
        val results = ArrayList<Int>()
        for ((code, data) in listOf(7 to IOException("disk"), 1 to null)) {
            val receiver = object : ProfileInstallReceiver() {
                // Each receiver reports its result through the holder, and the final receiver of
                // the ordered broadcast then reads that value as resultCode.
                override fun onReceive(context: Context, intent: Intent) = WrapperHolder(this, 0).onInstallResult(code, data)
            }
            context.registerReceiver(receiver, IntentFilter("install$code"), Context.RECEIVER_NOT_EXPORTED)
            context.sendOrderedBroadcast(Intent("install$code"), null, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    results.add(resultCode)
                }
            }, null, 0, null, null)
            // Delivers both receivers of this ordered broadcast before the next round starts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        WrapperHolder(ProfileInstallReceiver(), 0).logDiagnostic()
        assertEquals(listOf(7, 1), results)
        // Code 7 with an exception is logged as an error carrying the exception's message, and
        // code 1 as a debug line with no throwable. The diagnostic call on a holder built with 0
        // adds one more debug line.
        assertEquals(listOf(
            listOf(Log.ERROR, "RESULT_IO_EXCEPTION", "disk"),
            listOf(Log.DEBUG, "RESULT_INSTALL_SUCCESS", null),
            listOf(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null),
        ), ShadowLog.getLogsForTag("ProfileInstaller").map { listOf(it.type, it.msg, it.throwable?.message) })
    }

    /** Answers the boundary getters by method name, as the WebView side would. */
    private fun handler(vararg answers: Pair<String, Any?>) = InvocationHandler { _, method, _ -> mapOf(*answers)[method.name] }

    /**
     * Builds a message whose legacy data is "legacy", with one port that answers nothing and a
     * payload of the given type; any getter not listed returns null.
     */
    private fun message(type: Int) = handler(
        "getData" to "legacy",
        "getPorts" to arrayOf(handler()),
        "getMessagePayload" to handler("getType" to type, "getAsString" to "hello", "getAsArrayBuffer" to byteArrayOf(1)),
    )

    @Test
    fun postMessageReachesTheBridgeFromTheMainFrame() {
        val posted = ArrayList<String>()
        val bridge = BridgeMessageHandler { posted.add(it) }
        val holder = WrapperHolder(BridgeHolder(bridge), 0)
        var peer: Any? = null
        // Plays the reply proxy's getOrCreatePeer: the first call runs the creator and keeps its
        // result, and later calls return that same object.
        val reply = InvocationHandler { _, _, args -> peer ?: (args[0] as Callable<*>).call().also { peer = it } }
        val view = WebView(context)
        val origin = Uri.parse("https://example.com")
        assertArrayEquals(arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"), holder.getSupportedFeatures())
        // WebFeatures is global, so it is filled here from the holder's own list and emptied in
        // finally, which keeps the setting from leaking into other tests.
        WebFeatures.supportedFeatures = holder.getSupportedFeatures().toSet()
        try {
            holder.onPostMessage(view, message(0), origin, true, reply)
            val first = bridge.peer
            // A second message through the same reply proxy leaves the bridge's peer unchanged.
            holder.onPostMessage(view, message(0), origin, true, reply)
            assertSame(first, bridge.peer)
            assertSame(peer, first)
            // With the features on, a payload of type 1 is rejected with IllegalStateException and
            // posts nothing.
            assertThrows(IllegalStateException::class.java) { holder.onPostMessage(view, message(1), origin, true, reply) }
            // A message from outside the main frame is only logged under the "Plugin" tag, never
            // posted.
            holder.onPostMessage(view, message(0), origin, false, reply)
            assertEquals("Plugin execution is allowed in Main Frame only", ShadowLog.getLogsForTag("Plugin").single().msg)
        } finally {
            WebFeatures.supportedFeatures = emptySet()
        }
        // With the features cleared, the payload type is not checked and the legacy data string is
        // posted instead, which gives the third entry.
        holder.onPostMessage(view, message(1), origin, true, reply)
        assertEquals(listOf("hello", "hello", "legacy"), posted)
    }
}
