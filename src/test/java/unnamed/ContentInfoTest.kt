package unnamed

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.ContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ContentInfoTest {
    @Test
    fun buildGivesBackTheClipSourceAndFlags() {
        val clip = ClipData.newPlainText("label", "text")
        val builder = WrapperHolder(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setExtras(Bundle().apply { putString("k", "v") })
        builder.setLinkUri(Uri.parse("https://example.com/a"))
        val holder = builder.build().holder

        assertSame(clip, holder.getClip2())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, holder.getSource2())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, holder.getFlags2())
        assertEquals("v", holder.getContentInfo().extras!!.getString("k"))
        assertEquals(Uri.parse("https://example.com/a"), holder.getContentInfo().linkUri)
        assertEquals("ContentInfoCompat{" + holder.getContentInfo() + "}", holder.toString())
    }

    @Test
    fun jsonPutFillsDataAndLogsRefusedValues() {
        val data = WrapperHolder(27.toByte())
        data.put("a", 1)
        data.put("b", "x")
        assertEquals("""{"a":1,"b":"x"}""", data.toString())

        data.put("c", Double.NaN)
        assertEquals("""{"a":1,"b":"x"}""", data.toString())
        val log = ShadowLog.getLogsForTag("Plugin").single()
        assertEquals(Log.ERROR, log.type)
        assertTrue(log.throwable is org.json.JSONException)
    }

    @Test
    fun kindChoosesTheValue() {
        val map = WrapperHolder(23.toByte()).value as LinkedHashMap<Any, Any>
        map["a"] = 1
        map["b"] = 2
        map["a"]
        assertEquals(listOf("b", "a"), map.keys.toList())

        val composite = WrapperHolder(0.toByte()).value as CompositeInfoFactory
        assertEquals(listOf(SchemaInfoFactory.DEFAULT, WrapperHolder.EMPTY_FACTORY), composite.factories.toList())
    }

    @Test
    fun resetStateClearsFlagsOnlyWithAHost() {
        val manager = HostController.Manager(null)
        manager.stateSaved = true
        manager.stopped = true
        val holder = WrapperHolder(HostController(manager), 3)
        holder.resetState()
        assertTrue(manager.stateSaved && manager.stopped)

        manager.host = Any()
        manager.store.items().add(null)
        holder.resetState()
        assertFalse(manager.stateSaved || manager.stopped)

        manager.store.items().add("fragment")
        try {
            holder.resetState()
            throw AssertionError("expected IllegalStateException")
        } catch (expected: IllegalStateException) {
        }
    }
}
