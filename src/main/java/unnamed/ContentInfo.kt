/*
 * The ContentInfo roles of WrapperHolder, the JSON data holder, the plugin log and the small
 * holders that its constructors and resetState use.
 */
package unnamed

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

interface ContentInfoBuilder {
    fun setFlags(flags: Int)
    fun setExtras(bundle: Bundle)
    fun setLinkUri(uri: Uri)
    fun build(): ContentInfoWrapper
}

interface ContentInfoHolder {
    fun getFlags(): Int
    fun getContentInfo(): ContentInfo
    fun getClip(): ClipData
    fun getSource(): Int
}

object ContentInfoApi {
    @JvmStatic
    fun newBuilder(clip: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip, source)
    @JvmStatic
    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }
    @JvmStatic
    fun setExtras(builder: ContentInfo.Builder, extras: Bundle) {
        builder.setExtras(extras)
    }
    @JvmStatic
    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri) {
        builder.setLinkUri(uri)
    }
}

/** Keeps the kind-12 holder that WrapperHolder.build makes. */
class ContentInfoWrapper(@JvmField val holder: ContentInfoHolder)

/** The JSON object behind kind 27; toString prints it as JSON text. */
class JsonData : JSONObject()

object PluginLog {
    /** Joins the given names into one log tag. */
    @JvmStatic
    fun tags(vararg names: String): String = names.joinToString("/")
    @JvmStatic
    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
    @JvmStatic
    fun log(message: String) {
        Log.i(tags("Plugin"), message)
    }
}

interface InfoFactory

class CompositeInfoFactory : InfoFactory {
    var factories: Array<InfoFactory> = emptyArray()
}

class SchemaInfoFactory(@JvmField val kind: Int) : InfoFactory {
    companion object {
        @JvmField val DEFAULT = SchemaInfoFactory(0)
    }
}

class EditTextHelper(@JvmField val view: EditText, @JvmField val flags: Int)

class TextViewHelper(@JvmField val view: TextView)

/** Holds the state manager whose flags and stored items resetState checks. */
class HostController(@JvmField val manager: Manager) {
    class Manager(@JvmField var host: Any?) {
        @JvmField var stateSaved = false
        @JvmField var stopped = false
        @JvmField val store = Store()
    }
    class Store {
        private val items = ArrayList<Any?>()
        fun items(): MutableList<Any?> = items
    }
}

object ErrorHelper {
    @JvmStatic
    fun failState() {
        throw IllegalStateException("Store must be empty when the state is reset")
    }
    @JvmStatic
    fun failRequired(message: String) {
        throw NullPointerException(message)
    }
}
