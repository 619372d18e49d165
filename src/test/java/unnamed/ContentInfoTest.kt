/*
 * Checks WrapperHolder as a ContentInfo builder and holder, as the kind-27 JSON holder, as a value
 * picked by a kind byte, and as the state reset over a HostController. Robolectric supplies the
 * Android classes and ShadowLog captures what PluginLog writes.
 */
package unnamed

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ContentInfoTest {
    @Test
    fun buildGivesBackWhatWasSet() {
        val clip = ClipData.newPlainText("label", "text")
        // The two-argument constructor over a ClipData and a source gives the builder role, whose
        // build hands out the holder checked below.
        val builder = WrapperHolder(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setExtras(Bundle().apply { putString("k", "v") })
        builder.setLinkUri(Uri.parse("https://example.com/a"))
        val holder = builder.build().holder
        val info = holder.getContentInfo()
        assertSame(clip, holder.getClip())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, holder.getSource())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, holder.getFlags())
        assertEquals("v", info.extras!!.getString("k"))
        assertEquals("https://example.com/a", info.linkUri.toString())
        // toString wraps the platform ContentInfo's own text in ContentInfoCompat{...}.
        assertEquals("ContentInfoCompat{$info}", holder.toString())
    }

    @Test
    fun putFillsJsonAndLogsRefusedValues() {
        val data = WrapperHolder(27.toByte())
        data.put("a", 1)
        data.put("b", "x")
        // JSONObject.put refuses NaN with JSONException, so c stays out of the JSON and exactly
        // one Plugin log entry carries that exception.
        data.put("c", Double.NaN)
        assertEquals("""{"a":1,"b":"x"}""", data.toString())
        assertTrue(ShadowLog.getLogsForTag("Plugin").single().throwable is org.json.JSONException)
    }

    @Test
    fun kindChoosesTheValue() {
        @Suppress("UNCHECKED_CAST")
        val map = WrapperHolder(23.toByte()).value as LinkedHashMap<String, Int>
        map["a"] = 1
        map["b"] = 2
        // Reading a moves it to the end, so kind 23 gives an access-ordered LinkedHashMap and the
        // keys become b then a.
        map["a"]
        assertEquals(listOf("b", "a"), map.keys.toList())
        val composite = WrapperHolder(0.toByte()).value as CompositeInfoFactory
        // Kind 0 gives a CompositeInfoFactory holding the default schema factory followed by the
        // empty one.
        assertEquals(listOf(SchemaInfoFactory.DEFAULT, WrapperHolder.EMPTY_FACTORY), composite.factories.toList())
    }

    @Test
    fun resetStateNeedsAHost() {
        val manager = HostController.Manager(null).apply { stateSaved = true; stopped = true }
        val holder = WrapperHolder(HostController(manager), 3)
        // With no host, resetState leaves both flags set.
        holder.resetState()
        assertTrue(manager.stateSaved && manager.stopped)
        manager.host = Any()
        manager.store.items().add(null)
        // A null stored item counts as an empty store, so with a host the reset clears both flags.
        holder.resetState()
        assertFalse(manager.stateSaved || manager.stopped)
        manager.store.items().add("fragment")
        // A non-null stored item makes resetState throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { holder.resetState() }
    }
}
