package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadingTest {
    class FirstPlugin : PluginBase()
    class SecondPlugin : PluginBase()

    /** Serves /a and /b with different data and metadata; any other path cannot be opened. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path == "/a") "text/plain" else "application/octet-stream"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.path == "/a") {
                MatrixCursor(arrayOf("_display_name", "_size", "datetaken", "date_added")).apply { addRow(arrayOf("a.txt", "99", "1000", "5")) }
            } else {
                MatrixCursor(arrayOf("_display_name", "date_added")).apply { addRow(arrayOf("b.bin", "7")) }
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val text = when (uri.path) { "/a" -> "héllo"; "/b" -> "0123456789"; else -> throw FileNotFoundException(uri.path) }
            val file = File.createTempFile("provider", ".dat").apply { writeText(text) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Stand-in for the device's emoji font provider: serves a copy of a font that the machine has. */
    class EmojiFontProvider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(FONT), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "font/ttf"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val context = RuntimeEnvironment.getApplication()

    /** An AssetManager over an apk that holds only the given capacitor.plugins.json. */
    private fun assetsWith(json: String): AssetManager {
        val apk = File.createTempFile("plugins", ".apk")
        ZipOutputStream(FileOutputStream(apk)).use {
            it.putNextEntry(ZipEntry("assets/capacitor.plugins.json"))
            it.write(json.toByteArray())
        }
        return AssetManager().apply { addAssetPath(apk.path) }
    }

    private fun classEntry(type: Class<*>) = """{"classpath":"${type.name}"}"""

    @Test
    fun loadPluginClassesReadsTheListedClasses() {
        assertEquals(emptyList<Any>(), WrapperHolder(context.assets, 0).loadPluginClasses())
        val listed = WrapperHolder(assetsWith("[" + classEntry(SecondPlugin::class.java) + ",\n" + classEntry(FirstPlugin::class.java) + "]"), 0)
        assertEquals(listOf(SecondPlugin::class.java, FirstPlugin::class.java), listed.loadPluginClasses())

        val missing = assertThrows(PluginLoadException::class.java) {
            WrapperHolder(assetsWith("""[{"classpath":"unnamed.Missing"}]"""), 0).loadPluginClasses()
        }
        assertEquals("Could not find class by class path: unnamed.Missing", missing.message)
        val notJson = assertThrows(PluginLoadException::class.java) { WrapperHolder(assetsWith("not json"), 0).loadPluginClasses() }
        assertEquals("Could not parse capacitor.plugins.json as JSON", notJson.message)
    }

    @Test
    fun uriReadsGiveEachUrisOwnData() = runBlocking {
        Robolectric.setupContentProvider(FilesProvider::class.java, "unnamed.files")
        val holder = WrapperHolder(context.contentResolver, 0)
        val a = Uri.parse("content://unnamed.files/a")
        val b = Uri.parse("content://unnamed.files/b")

        val metaA = holder.readMetadata(a).getOrThrow() as JSONObject
        assertEquals(listOf("a.txt", 99L, "text/plain", 1000L), listOf(metaA["name"], metaA["size"], metaA["mimeType"], metaA["dateTaken"]))
        val metaB = holder.readMetadata(b).getOrThrow() as JSONObject
        assertEquals(listOf("b.bin", 10L, "application/octet-stream", 7L), listOf(metaB["name"], metaB["size"], metaB["mimeType"], metaB["dateTaken"]))

        assertArrayEquals("0123456789".toByteArray(), holder.readStream(b).getOrThrow() as ByteArray)
        assertEquals("héllo", holder.loadString(a, "UTF-8").getOrThrow())
        assertEquals("h\u00c3", holder.loadString(a, "ISO-8859-1").getOrThrow().toString().take(2))
        assertArrayEquals("3456".toByteArray(), holder.loadDocument(b, UriRequestOptions(3, 4)).getOrThrow() as ByteArray)

        val missing = Uri.parse("content://unnamed.files/missing")
        for (result in listOf(holder.readStream(missing), holder.loadString(missing, "UTF-8"), holder.loadDocument(missing, UriRequestOptions(0, 1)))) {
            assertTrue(result.exceptionOrNull() is FileNotFoundException)
        }
        MatrixCursor(arrayOf("x")).use { noDate ->
            noDate.addRow(arrayOf("1"))
            noDate.moveToFirst()
            assertEquals(0L, WrapperHolder.getDateTaken(noDate))
        }
    }

    private fun loadOnce(): Triple<Any?, Thread, Int> {
        val latch = CountDownLatch(1)
        var outcome: Any? = null
        var thread: Thread? = null
        var calls = 0
        WrapperHolder(context).load(object : LoaderCallback {
            override fun onLoaded(metadata: ByteArray) = report(metadata)
            override fun onFailed(throwable: Throwable?) = report(throwable)
            private fun report(value: Any?) {
                outcome = value
                thread = Thread.currentThread()
                calls++
                latch.countDown()
            }
        })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        thread!!.join(5000)
        assertFalse(thread!!.isAlive)
        return Triple(outcome, thread!!, calls)
    }

    @Test
    fun loadReportsOnceFromTheInitializerThread() {
        val (failure, failedOn, failedCalls) = loadOnce()
        assertTrue(failure is FileNotFoundException)
        assertEquals("EmojiCompatInitializer", failedOn.name)
        assertEquals(1, failedCalls)

        Robolectric.setupContentProvider(EmojiFontProvider::class.java, "unnamed.emoji")
        val provider = ProviderInfo().apply { authority = "unnamed.emoji"; packageName = context.packageName; name = "EmojiFontProvider" }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(LoaderRunnable.EMOJI_FONT_ACTION), ResolveInfo().apply { providerInfo = provider })
        val (font, loadedOn, loadedCalls) = loadOnce()
        assertArrayEquals(File(FONT).readBytes(), font as ByteArray)
        assertEquals("EmojiCompatInitializer", loadedOn.name)
        assertEquals(1, loadedCalls)
    }

    companion object {
        const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
    }
}
