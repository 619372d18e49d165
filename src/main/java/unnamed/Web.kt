/*
 * Window insets, profile install listeners and the WebView message bridge that WrapperHolder
 * implements or calls.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface

interface InsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsData): WindowInsetsData
}

/** Wraps WindowInsets; two are equal when their insets are. */
class WindowInsetsData(@JvmField val impl: WindowInsets) {
    @Suppress("DEPRECATION")
    fun topInset(): Int = impl.systemWindowInsetTop

    override fun equals(other: Any?): Boolean = other is WindowInsetsData && impl == other.impl

    override fun hashCode(): Int = impl.hashCode()
}

class CoordinatorChildParams(width: Int, height: Int) : ViewGroup.LayoutParams(width, height) {
    @JvmField var behavior: InsetsListener? = null
}

interface StatusListener {
    fun onStatus(i: Int)
    fun onCount(i: Int)
    fun onScale(i: Int, f: Float)
}

interface DiagnosticsListener {
    fun onInstallResult(code: Int, data: Any?)
    fun logDiagnostic()
}

object BoundaryUtil {
    /** A proxy of the given boundary interface over the handler. */
    @JvmStatic
    fun castTo(type: Class<*>, handler: InvocationHandler): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler)
}

class PortHolder {
    @JvmField var port: org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface? = null
}

enum class WebFeatures(private val feature: String) {
    PAYLOAD("WEB_MESSAGE_ARRAY_BUFFER");

    fun isSupported(): Boolean = feature in supportedFeatures

    companion object {
        /** The features that the WebView in use supports; the WebView side sets them. */
        @JvmStatic @Volatile var supportedFeatures: Set<String> = emptySet()
    }
}

/** A message's string or array buffer value. */
class WebMessageData private constructor(@JvmField val value: Any?, @JvmField val isBinary: Boolean) {
    constructor(text: String?) : this(text, false)
    constructor(bytes: ByteArray) : this(bytes, true)
}

class ReplyProxy(@JvmField val boundary: JsReplyProxyBoundaryInterface)

class BridgeHolder(@JvmField val handler: BridgeMessageHandler)

/** Hands the messages that reach the bridge to the caller's handler. */
class BridgeMessageHandler(private val handler: (String) -> Unit) {
    @JvmField var peer: ReplyProxy? = null

    fun postMessage(message: String) = handler(message)
}
