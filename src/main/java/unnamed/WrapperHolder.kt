/*
 * Wraps one untyped value together with a kind byte and acts as a callback or helper for whichever
 * type that value holds: content info building, protobuf writing, keyset and key data creation,
 * plugin class loading, URI reads on the IO dispatcher, cascading menu hover timing, window
 * insets, profile install results and WebView messages. Each constructor fixes the value and its
 * kind, and each method casts the value to the one type it needs. A method therefore works only on
 * an instance built by the matching constructor. The keyset methods synchronize on the instance,
 * so key ID checks and key additions do not interleave.
 */
package unnamed

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.res.AssetManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.InvocationHandler
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Objects
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONArray
import org.json.JSONException

/**
 * Calling an interface method on an instance whose value is of another type fails with
 * ClassCastException at the cast, so callers must pair each role with the constructor that stores
 * the matching value.
 */
class WrapperHolder :
    WebMessageListenerBoundaryInterface, PresenterCallback, MenuCallback, ContentInfoBuilder, ItemHoverListener,
    MetadataLoader, ContentInfoHolder, StatusListener, DiagnosticsListener, InsetsListener {
    /**
     * Set by every constructor and read by toString to choose a format; the delegating
     * constructors pass fixed kinds, such as 12 for a ContentInfo and 11 for a ContentInfo
     * builder.
     */
    @JvmField var kind: Byte
    @JvmField val value: Any?

    constructor(kind: Byte) {
        this.kind = kind
        when(kind.toInt()) {
            23->{
                // With access order set to true, each get or put moves the entry to the end, so
                // iteration runs from least recently used to most recently used.
                value = LinkedHashMap<Any, Any>(0, 0.75f, true)
            }
            27->{
                value = JsonData()
            }
            else->{
                var descriptorFactory: InfoFactory
                // Any failure here, whether the class is missing, the method is absent or the cast
                // fails, falls back to EMPTY_FACTORY, so this constructor never throws from the
                // lookup.
                try {
                    descriptorFactory = Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory")
                        .getDeclaredMethod("getInstance").invoke(null) as InfoFactory
                } catch (e: Exception) {
                    descriptorFactory = EMPTY_FACTORY
                }
                val composite = CompositeInfoFactory()
                // The schema factory comes first and the reflectively found or empty factory
                // second; keep this array order when adding factories.
                composite.factories = arrayOf<InfoFactory>(SchemaInfoFactory.DEFAULT, descriptorFactory)
                value = composite
            }
        }

    }
    constructor(value: Any?, kind: Byte) {
        this.kind = kind
        this.value = value
    }
    constructor(info: ContentInfo) : this(info, 12)
    /**
     * Stores a builder, not a finished ContentInfo, so only setFlags, setExtras, setLinkUri and
     * build work on this kind; the getters need an instance made from a ContentInfo.
     */
    constructor(data: ClipData, source: Int) : this(ContentInfoApi.newBuilder(data, source), 11)
    constructor(text: EditText) : this(EditTextHelper(text, 8), 15)
    constructor(view: TextView) : this(TextViewHelper(view), 16)
    /**
     * Keeps the application context rather than the passed one, so an activity passed in is not
     * retained.
     */
    constructor(context: Context) : this(context.applicationContext, 14)
    constructor(writer: ProtoWriter) {
        kind = 10
        value = writer
        // The back-link lets writeGroup and writeMessage hand this holder to schema.writeTo, so
        // nested fields are written through the same writer.
        writer.writer = this
    }
    constructor(config: KeysetConfig) {
        kind = 1
        val context = config.context
        val keysetName = config.keysetName
        val prefFileName = config.prefFileName
        if (keysetName == null) {
            ErrorHelper.failRequired("keysetName cannot be null")
            throw NullPointerException()
        }
        val applicationContext = context.applicationContext
        // With no file name the default shared preferences are used; otherwise the named file is
        // opened in private mode.
        if (prefFileName == null) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
        } else {
            applicationContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit()
        }
        value = config.storage
    }
    constructor(manager: KeyTypeManagerImpl, primitiveClass: Class<*>) {
        kind = 21
        val primitiveSet = manager.primitiveFactories
        // The class is accepted when the manager has a factory registered for it or when it is
        // Void; for example, asking for a class with no entry in primitiveFactories throws
        // IllegalArgumentException naming both.
        if (!primitiveSet.keys.contains(primitiveClass) && Void::class.java != primitiveClass) {
            throw IllegalArgumentException(
                "Given internalKeyMananger " + manager.toString() + " does not support primitive class " + primitiveClass.name
            )
        }
        value = manager
    }

    companion object {
        @JvmField val LOCK = Any()

        // Used when the descriptor-based factory cannot be loaded reflectively.
        @JvmField val EMPTY_FACTORY = SchemaInfoFactory(1)

        @JvmStatic
        fun findFirstColumnIndex(cursor: Cursor, list: List<String>): Int? {
            return list.firstNotNullOfOrNull {
                val index = cursor.getColumnIndex(it)
                if(index >= 0) index else null
            }

        }
        @JvmStatic
        fun getDateTaken(cursor: Cursor): Long {
            return findFirstColumnIndex(cursor, listOf("datetaken", "date_added"))
                ?.let{ i -> cursor.getString(i)?.toLongOrNull()?.let { if (cursor.getColumnName(i) == "date_added") it * 1000 else it } } ?: 0L
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun readMetadata(uri: Uri): Result<Any?> {
        // Runs UriTask on the IO dispatcher; the trailing number selects the task variant, 0 here
        // and 1 in readStream, and the cast lets the task object be passed as the suspend block.
        return withContext(Dispatchers.IO, UriTask(this, uri, null, 0) as suspend CoroutineScope.() -> Result<Any?>)
    }
    @Suppress("UNCHECKED_CAST")
    suspend fun readStream(uri: Uri): Result<Any?> {
        return withContext(Dispatchers.IO, UriTask(this, uri, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }
    @Suppress("UNCHECKED_CAST")
    suspend fun loadDocument(uri: Uri, request: UriRequestOptions): Result<Any?> {
        // loadDocument and loadString share UriArgumentTask with variants 2 and 1 and differ only
        // in the argument passed with the URI.
        return withContext(Dispatchers.IO, UriArgumentTask(this, uri, request, null, 2) as suspend CoroutineScope.() -> Result<Any?>)
    }
    @Suppress("UNCHECKED_CAST")
    suspend fun loadString(uri: Uri, charsetName: String): Result<Any?> {
        return withContext(Dispatchers.IO, UriArgumentTask(this, uri, charsetName, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }
    @Throws(IOException::class)
    fun getSize(cursor: Cursor, uri: Uri): Long{
        val columnIndex = cursor.getColumnIndex("_size")
        val size = if(columnIndex>=0) cursor.getString(columnIndex)?.toLongOrNull() else null
        return size ?: (value as ContentResolver).openAssetFileDescriptor(uri, "r").use {it?.length}
        ?: 0L
    }
    /**
     * Any exception, including a wrong value type, is logged under the "Plugin" tag and swallowed,
     * so a failed put leaves the data unchanged without telling the caller.
     */
    fun put(key: String, data: Any?) {
        try {
            (value as JsonData).put(key, data)
        } catch (e: Exception) {
            PluginLog.error(PluginLog.tags("Plugin"), "", e)
        }
    }
    override fun scheduleNext(menu: MenuModel, item: MenuItemModel) {
        val popup=(value as CascadingPopup)
        popup.hoverHandler.removeCallbacksAndMessages(null)// Clear any previous scheduled item
        val menus = popup.showingMenus
        // Menus are matched by identity, not equality. With showing menus [A, B], menu A gives
        // next = B, and menu B gives next = null because getOrNull runs past the end.
        val index = menus.indexOfFirst { it.menu === menu }
        if(index==-1) return// If the item wasn't found, do nothing.
        val next = menus.getOrNull(index + 1)
        // Passing menu as the token lets cancelPending(menu) remove exactly this runnable before
        // it fires 200 ms later.
        popup.hoverHandler.postAtTime(HoverRunnable(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    fun resetState(){
        val manager = (value as HostController).manager
        // Nothing is reset when the manager has no host. Otherwise both flags are cleared, and the
        // first non-null item found in the store triggers failState and ends the scan.
        if(manager.host != null) {
            manager.stateSaved = false
            manager.stopped = false
            for (item in manager.store.items()) {
                if (item == null) continue
                ErrorHelper.failState()
                return
            }
        }
    }
    fun getKeysetHandle(): KeysetView {
        // Holds the same monitor as the @Synchronized key methods, so the built keyset never shows
        // a key half added.
        synchronized(this) { return KeysetView.of((value as KeysetMessageBuilder).build() as KeysetMessage) }
    }
    fun writeGroup(fieldNumber: Int, message: Any?, schema: Schema) {
        val writer = (value as ProtoWriter)
        val protoMessage = message as ProtoMessage
        // Group encoding writes a start-group tag, then the fields, then an end-group tag with the
        // same field number, with no length prefix.
        writer.writeTag(fieldNumber, 3)
        schema.writeTo(protoMessage, writer.writer)
        writer.writeTag(fieldNumber, 4)
    }
    fun writeMessage(fieldNumber: Int, message: Any?, schema: Schema) {
        val writer = (value as ProtoWriter)
        val protoMessage = message as ProtoMessage
        writer.writeTag(fieldNumber, 2)
        // A length-delimited field needs its byte count before the body, so the size is computed
        // with the same schema that writes it; if the two disagree, the output is corrupt.
        writer.writeVarint32(protoMessage.serializedSize(schema))
        schema.writeTo(protoMessage, writer.writer)
    }
    fun writeBytes(fieldNumber: Int, bytes: Bytes) {
        val writer=(value as ProtoWriter)
        writer.writeTag(fieldNumber, 2)
        writer.writeVarint32(bytes.size())
        // Only LiteralBytes is handled; any other Bytes implementation fails the cast. The length
        // written first equals the slice length copied from offset.
        writer.writeRaw((bytes as LiteralBytes).bytes, bytes.offset(), bytes.size())
    }
    @Synchronized
    fun hasKeyId(keyId: Int): Boolean {
        // Linear scan of the current keys; an empty keyset returns false at once.
        val iterator: Iterator<*> = Collections.unmodifiableList(((value as KeysetMessageBuilder).instance as KeysetMessage).keys()).iterator()
        do {
            if (!iterator.hasNext()) {
                return false
            }
        } while ((iterator.next() as KeyEntry).keyId() != keyId)
        return true
    }
    /**
     * Builds an enabled key entry for the given key data and output prefix,
     * using a random key ID that no key in the keyset has yet.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun createKeyEntry(keyData: KeyDataMessage, prefixType: PrefixType): KeyEntry {
        var keyId: Int
        // Make sure key IDs are unique.
        do {
            // Draws again until the ID matches no existing key; hasKeyId reenters the same
            // monitor, so this is allowed.
            keyId = RandomIds.newKeyId()
        } while (hasKeyId(keyId))
        if (prefixType == PrefixType.UNKNOWN_PREFIX) {
            throw GeneralSecurityException("unknown output prefix type")
        } else {
            val builder= KeyEntry.newBuilder()
            // Each setter on builder.instance is preceded by copyOnWrite; keep that pairing for
            // any field added here.
            builder.copyOnWrite()
            (builder.instance as KeyEntry).setKeyData(keyData)
            builder.copyOnWrite()
            (builder.instance as KeyEntry).setKeyId(keyId)
            builder.copyOnWrite()
            (builder.instance as KeyEntry).markEnabled()
            builder.copyOnWrite()
            (builder.instance as KeyEntry).setPrefixType(prefixType)
            return builder.build() as KeyEntry
        }
    }
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun addKey(template: KeyTemplateMessage) {
        // Because this method and createKeyEntry hold the same monitor, picking a unique ID and
        // adding the entry happen as one step for other synchronized callers.
        val entry = createKeyEntry(KeyRegistry.newKeyData(template), template.outputPrefix())
        val builder = value as KeysetMessageBuilder
        builder.copyOnWrite()
        (builder.instance as KeysetMessage).addKey(entry)
    }
    @Throws(GeneralSecurityException::class)
    fun createKeyData(serialized: Bytes): KeyDataMessage {
        val manager = (value as KeyTypeManagerImpl)
        return try {
            val factory = manager.keyFactory()
            val format = factory.parseFormat(serialized)
            factory.validateFormat(format)
            // Parsing, validation and creation run in this order, so a malformed or invalid format
            // stops before any key is generated.
            val key = factory.createKey(format) // Generate the key.
            val builder= KeyDataMessage.newBuilder()
            val typeUrl = manager.typeUrl()
            builder.copyOnWrite()
            (builder.instance as KeyDataMessage).setTypeUrl(typeUrl)
            val keyValue = key.toBytes()
            builder.copyOnWrite()
            (builder.instance as KeyDataMessage).setValue(keyValue)
            // Manager kinds 8 and 9 both give REMOTE; every other kind gives SYMMETRIC.
            val materialType = when(manager.kind) {
                8.toByte() -> {
                    MaterialType.REMOTE
                }
                9.toByte() -> {
                    MaterialType.REMOTE
                }
                else -> {
                    MaterialType.SYMMETRIC
                }
            }
            builder.copyOnWrite()
            (builder.instance as KeyDataMessage).setMaterialType(materialType)
            builder.build() as KeyDataMessage
        } catch (e: InvalidProtoException) {
            // Only InvalidProtoException is wrapped; GeneralSecurityException from validation or
            // key creation passes through unchanged.
            throw GeneralSecurityException("Unexpected proto", e)
        }
    }
    @Throws(PluginLoadException::class)
    fun loadPluginClasses(): ArrayList<Class<out PluginBase>> {
        var json: JSONArray
        try {
            val plugins = BufferedReader(
                InputStreamReader(
                    (value as AssetManager).open("capacitor.plugins.json")
                )
            ).use { reader ->
                val builder = StringBuilder()
                var line: String? = null
                // readLine drops the line breaks, so the joined text has none; JSON treats them as
                // whitespace, so parsing is unaffected.
                while (reader.readLine().also { line = it } != null) {
                    builder.append(line)
                }

                builder.toString()
            }

            json = JSONArray(plugins)
        } catch (ex: IOException) {
            throw PluginLoadException("Could not load capacitor.plugins.json")
        } catch (ex: JSONException) {
            throw PluginLoadException("Could not parse capacitor.plugins.json as JSON")
        }

        // Load the class for every entry in the JSON
        val pluginList = ArrayList<Class<out PluginBase>>()
        try {
            val len = json.length()
            // An empty array gives an empty list. Each entry needs a "classpath" string, and a
            // class that does not extend PluginBase makes asSubclass throw ClassCastException,
            // which is not wrapped in PluginLoadException.
            for (i in 0 until len) {
                val entry = json.getJSONObject(i)
                val pluginClass = Class.forName(entry.getString("classpath"))
                pluginList.add(pluginClass.asSubclass(PluginBase::class.java))
            }
        } catch (ex: JSONException) {
            throw PluginLoadException("Could not parse capacitor.plugins.json as JSON")
        } catch (ex: ClassNotFoundException) {
            throw PluginLoadException("Could not find class by class path: " + ex.message)
        }
        return pluginList
    }
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf(
            "WEB_MESSAGE_LISTENER",
            "WEB_MESSAGE_ARRAY_BUFFER"
        )
    }
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsData): WindowInsetsData {
        val coordinatorLayout = value as CoordinatorLayout
        // Work happens only when the insets differ from the stored ones; Objects.equals also
        // handles the first call, when nothing is stored yet.
        if (!Objects.equals(coordinatorLayout.lastInsets, insets)) {
            coordinatorLayout.lastInsets = insets
            coordinatorLayout.drawStatusBarBackground = insets.topInset() > 0
            // Drawing stays enabled when the flag set from a positive top inset is true or a
            // background exists.
            coordinatorLayout.setWillNotDraw(!coordinatorLayout.drawStatusBarBackground && coordinatorLayout.background == null)
            if (!insets.impl.isConsumed()) {
                var i: Int
                val childCount: Int = coordinatorLayout.childCount
                i = 0
                while (i < childCount) {
                    val childAt: View = coordinatorLayout.getChildAt(i)
                    if (childAt.fitsSystemWindows) {
                        (childAt.layoutParams as CoordinatorChildParams).behavior?.onApplyWindowInsets(childAt, insets)
                    }
                    i++
                }
            }
            // Layout is requested only on a change; the same insets object is returned in every
            // case.
            coordinatorLayout.requestLayout()
        }
        return insets
    }
    /**
     * These getters need a value built from a ContentInfo (kind 12); the setters need the builder
     * stored by the ClipData constructor (kind 11).
     */
    override fun getFlags(): Int = (value as ContentInfo).flags
    override fun setFlags(flags: Int) = ContentInfoApi.setFlags(value as ContentInfo.Builder, flags)
    override fun getContentInfo(): ContentInfo = value as ContentInfo
    override fun getClip(): ClipData = (value as ContentInfo).clip
    override fun getSource(): Int = (value as ContentInfo).source
    override fun setExtras(bundle: Bundle) = ContentInfoApi.setExtras(value as ContentInfo.Builder, bundle)
    /**
     * Wraps the built ContentInfo through the ContentInfo constructor, so the result holds kind
     * 12.
     */
    override fun build(): ContentInfoWrapper = ContentInfoWrapper(WrapperHolder((value as ContentInfo.Builder).build()))
    override fun setLinkUri(uri: Uri) = ContentInfoApi.setLinkUri(value as ContentInfo.Builder, uri)
    override fun load(callback: LoaderCallback) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer")
        val deque = LinkedBlockingDeque<Runnable>()
        // With core size 0 and an unbounded deque, at most one thread runs, started on demand; it
        // exits after 15 seconds idle, and later tasks queue behind it.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, deque, threadFactory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(LoaderRunnable(this, callback, executor, 0))
    }
    /**
     * onStatus, onCount and onScale ignore their arguments.
     */
    override fun onStatus(i: Int) {
    }
    override fun onCount(i: Int) {
    }
    override fun onScale(i: Int, f: Float) {
    }
    override fun onInstallResult(code: Int, data: Any?) {
        // Unknown codes map to an empty message.
        val s: String = when(code) {
            8->"RESULT_PARSE_EXCEPTION"
            6->"RESULT_BASELINE_PROFILE_NOT_FOUND"
            2-> "RESULT_ALREADY_INSTALLED"
            7-> "RESULT_IO_EXCEPTION"
            1-> "RESULT_INSTALL_SUCCESS"
            5-> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            10-> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11-> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            3-> "RESULT_UNSUPPORTED_ART_VERSION"
            4-> "RESULT_NOT_WRITABLE"
            else->""
        }
        when(code) {
            // Codes 6, 7 and 8 log at error level with data as the throwable, so data must be a
            // Throwable or null for them; others log at debug level. The code is stored on the
            // receiver in every case.
            6, 7, 8->{
                Log.e("ProfileInstaller", s, data as Throwable?)
            }
            else->{
                Log.d("ProfileInstaller", s)
            }
        }
        (value as ProfileInstallReceiver).resultCode = code
    }
    override fun logDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")

    }
        override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
            // When the view's listener field is set, the selection is forwarded to the host's
            // handler; the method always returns false.
            val listener = (value as ActionMenuView).menuItemClickListener
            if (listener != null) {
                (listener as MenuCallbackImpl).host.handler.notifyItemSelected()
            }
            return false
        }
    /**
     * Removes only callbacks posted with this menu as token, such as the runnable scheduled by
     * scheduleNext.
     */
    override fun cancelPending (menu: MenuModel, item: MenuItem) {
        (value as CascadingPopup).hoverHandler.removeCallbacksAndMessages(menu)
    }

    override fun dispatchMenu(menu: MenuModel) {
        (value as ActionMenuView).menuCallback?.dispatchMenu(menu)
    }
    override fun notifyStateChanged(menu: MenuModel, closeAllMenus: Boolean) {
        // For a submenu, the whole tree is closed from its root before the callback hears of the
        // change.
        if(menu is SubMenuModel) {
            val parentMenu = menu.parentMenu
            parentMenu.rootMenu().close(false)
        }
        (value as PopupPresenter).callback?.notifyStateChanged(menu, closeAllMenus)
    }
    override fun dispatchEvent(menu: MenuModel): Boolean {
        val presenter = (value as PopupPresenter)
        // Only a menu other than the presenter's own is forwarded, and it must be a SubMenuModel
        // or the cast fails; all other paths return false.
        if (menu !== presenter.menu) {
            val item = (menu as SubMenuModel).item
            val callback = presenter.callback
            if (callback != null) {
                return callback.dispatchEvent(menu)
            }
        }
        return false
    }
    override fun onPostMessage (view: WebView, handler: InvocationHandler, uri: Uri, isMainFrame: Boolean, replyHandler: InvocationHandler){
        val webMessageBoundaryInterface= BoundaryUtil.castTo(WebMessageBoundaryInterface::class.java, handler) as WebMessageBoundaryInterface
        val ports = webMessageBoundaryInterface.ports
        val portHolders = arrayOfNulls<PortHolder>(ports.size)
        for(i in ports.indices) {
            val holder = PortHolder()
            holder.port =
                BoundaryUtil.castTo(WebMessagePortBoundaryInterface::class.java, ports[i]) as WebMessagePortBoundaryInterface
            portHolders[i] = holder
        }
        val message: WebMessageData
        // With payload support, type 0 is read as a string and type 1 as an array buffer; any
        // other type returns without delivering anything. Without support, the legacy data field
        // is used.
        if(WebFeatures.PAYLOAD.isSupported()) {
            val boundaryInterface= BoundaryUtil.castTo(WebMessagePayloadBoundaryInterface::class.java, webMessageBoundaryInterface.messagePayload) as WebMessagePayloadBoundaryInterface
             message = when (boundaryInterface.type) {
                0//payload type string
                -> { boundaryInterface.asString.let(::WebMessageData) }
                1//payload type bytes
                -> { boundaryInterface.asArrayBuffer.let(::WebMessageData) }
                else -> { return }
            }}
        else message= webMessageBoundaryInterface.data.let(::WebMessageData)

        val jsReplyProxyBoundaryInterface= BoundaryUtil.castTo(JsReplyProxyBoundaryInterface::class.java, replyHandler) as JsReplyProxyBoundaryInterface

        // getOrCreatePeer reuses one ReplyProxy per boundary object instead of making a new one
        // per message.
        val replyProxy=jsReplyProxyBoundaryInterface.getOrCreatePeer { ReplyProxy(jsReplyProxyBoundaryInterface) } as ReplyProxy
        val bridgeHandler= (value as BridgeHolder).handler
        // Only when isMainFrame is true is the message delivered. A binary payload throws
        // IllegalStateException, and the reply peer is set after the string is posted. Otherwise
        // the message is dropped with a log line.
        if(isMainFrame){
            if (message.isBinary) {
                throw IllegalStateException("Wrong data accessor type detected. ArrayBuffer expected, but got String")
            }
            bridgeHandler.postMessage(message.value as String)
            bridgeHandler.peer=replyProxy
        }
        else PluginLog.log("Plugin execution is allowed in Main Frame only")
    }
    override fun toString(): String {
        // Kind 12 prints the wrapped ContentInfo inside "ContentInfoCompat{}", kind 27 prints the
        // JSON data, and every other kind uses the default identity string.
        return when (kind.toInt()) {
            12 -> "ContentInfoCompat{" + (value as ContentInfo) + "}"
            27 -> (value as JsonData).toString()
            else -> super.toString()
        }
    }
}
