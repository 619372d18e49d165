/*
 * Checks WrapperHolder's plugin list read from assets, its content URI reads and the emoji font
 * load, using a test ContentProvider registered under one authority. The URI reads return Results,
 * so each case checks either the value or the exception inside. load reports to a callback on
 * another thread, so the helper waits on a latch and then joins that thread to see the executor
 * shut down.
 */
package unnamed

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.res.AssetManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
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

    /**
     * Serves /a and /b with their own data and metadata, and at its root, as a stand-in for the
     * device's emoji font provider, a copy of a font that the machine has.
     */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only /a has a text type. Every other path, the root included, reports a binary type.
         */
        override fun getType(uri: Uri) = if (uri.path == "/a") "text/plain" else "application/octet-stream"
        /**
         * /a has every column, datetaken included. /b lacks datetaken and has a null _size, which
         * makes the holder use its date_added and stream-length fallbacks.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            if (uri.path == "/a") MatrixCursor(arrayOf("_display_name", "_size", "datetaken", "date_added")).apply { addRow(arrayOf("a.txt", "99", "1000", "5")) }
            else MatrixCursor(arrayOf("_display_name", "_size", "date_added")).apply { addRow(arrayOf("b.bin", null, "7")) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each read of /a or /b writes a fresh temp file. An unknown path throws
            // FileNotFoundException.
            val file = when (uri.path.orEmpty()) {
                "" -> File(FONT)
                "/a" -> File.createTempFile("file", null).apply { writeText("héllo") }
                "/b" -> File.createTempFile("file", null).apply { writeText("0123456789") }
                else -> throw FileNotFoundException(uri.path)
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val context = RuntimeEnvironment.getApplication()

    /** A holder over an apk whose only asset is the given capacitor.plugins.json. */
    private fun pluginsIn(json: String): WrapperHolder {
        val apk = File.createTempFile("plugins", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/capacitor.plugins.json"))
            it.write(json.toByteArray())
        }
        // The AssetManager sees only the temp apk's assets.
        return WrapperHolder(AssetManager().apply { addAssetPath(apk.path) }, 0)
    }

    @Test
    fun loadPluginClassesReadsTheListedClasses() {
        // Assets without capacitor.plugins.json give an empty list, not an exception.
        assertEquals(emptyList<Any>(), WrapperHolder(context.assets, 0).loadPluginClasses())
        val listed = listOf(SecondPlugin::class.java, FirstPlugin::class.java)
        // Classes come back in listed order, SecondPlugin first.
        assertEquals(listed, pluginsIn(listed.joinToString(",\n", "[", "]") { """{"classpath":"${it.name}"}""" }).loadPluginClasses())
        val messages = listOf("""[{"classpath":"unnamed.Missing"}]""", "not json").map {
            assertThrows(PluginLoadException::class.java) { pluginsIn(it).loadPluginClasses() }.message
        }
        // A missing class and text that is not JSON each become a PluginLoadException with its own
        // message.
        assertEquals(listOf("Could not find class by class path: unnamed.Missing", "Could not parse capacitor.plugins.json as JSON"), messages)
    }

    @Test
    fun uriReadsGiveEachUrisOwnData() = runBlocking {
        // Registers the provider under unnamed.files, so content URIs with that authority reach
        // it.
        Robolectric.setupContentProvider(FilesProvider::class.java, "unnamed.files")
        val holder = WrapperHolder(context.contentResolver, 0)
        val (a, b, missing) = listOf("a", "b", "missing").map { Uri.parse("content://unnamed.files/$it") }
        // Traced: a gives _size 99 and datetaken 1000 as they are. b has no size, so it falls back
        // to its 10 stored bytes, and its date_added of 7 seconds becomes 7000.
        for ((uri, expected) in listOf(a to listOf("a.txt", 99L, "text/plain", 1000L), b to listOf("b.bin", 10L, "application/octet-stream", 7000L))) {
            val meta = holder.readMetadata(uri).getOrThrow() as JSONObject
            assertEquals(expected, listOf("name", "size", "mimeType", "dateTaken").map(meta::get))
        }
        assertArrayEquals("0123456789".toByteArray(), holder.readStream(b).getOrThrow() as ByteArray)
        assertEquals("héllo", holder.loadString(a, "UTF-8").getOrThrow())
        // é takes two bytes in UTF-8, so decoding the five-letter text as ISO-8859-1 gives six
        // characters.
        assertEquals(6, (holder.loadString(a, "ISO-8859-1").getOrThrow() as String).length)
        // Skips three bytes and reads four.
        assertArrayEquals("3456".toByteArray(), holder.loadDocument(b, UriRequestOptions(3, 4)).getOrThrow() as ByteArray)
        // The missing path throws in openFile, and each read hands that back as a failed Result
        // rather than throwing.
        for (result in listOf(holder.readStream(missing), holder.loadString(missing, "UTF-8"), holder.loadDocument(missing, UriRequestOptions(0, 1)))) {
            assertTrue(result.exceptionOrNull() is FileNotFoundException)
        }
        for (column in listOf("x", "datetaken")) {
            // A cursor with neither date column, or with a null datetaken, gives 0.
            MatrixCursor(arrayOf(column)).use { it.addRow(arrayOf(null)); it.moveToFirst(); assertEquals(0L, WrapperHolder.getDateTaken(it)) }
        }
    }

    /** Runs load and gives what reached the callback and the thread names that it came from. */
    private fun load(): Pair<Any?, List<String>> {
        val latch = CountDownLatch(1)
        var outcome: Any? = null
        val threads = ArrayList<Thread>()
        // load returns at once, and the callback runs later on the loader thread.
        WrapperHolder(context).load(object : LoaderCallback {
            override fun onLoaded(metadata: ByteArray) = report(metadata)
            override fun onFailed(throwable: Throwable?) = report(throwable)
            private fun report(value: Any?) {
                outcome = value
                threads.add(Thread.currentThread())
                latch.countDown()
            }
        })
        // Fails the test if no callback arrives within ten seconds.
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        threads[0].join(5000)
        // The thread must end, which needs the executor shut down after its single task.
        assertFalse(threads[0].isAlive)
        return outcome to threads.map { it.name }
    }

    @Test
    fun loadReportsOnceFromTheInitializerThread() {
        // With no emoji font provider resolved, load fails with FileNotFoundException.
        val (failure, failedOn) = load()
        assertTrue(failure is FileNotFoundException)
        // One report only, made on the thread that the loader named.
        assertEquals(listOf("EmojiCompatInitializer"), failedOn)

        Robolectric.setupContentProvider(FilesProvider::class.java, "unnamed.files")
        // Makes the font action resolve to the test provider, whose root path serves the font
        // file.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(LoaderRunnable.EMOJI_FONT_ACTION),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "unnamed.files"; packageName = context.packageName } })
        val (font, loadedOn) = load()
        // The callback gets the font file's bytes unchanged.
        assertArrayEquals(File(FONT).readBytes(), font as ByteArray)
        assertEquals(listOf("EmojiCompatInitializer"), loadedOn)
    }

    companion object {
        /**
         * A font file that must exist on the machine running the test.
         */
        const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
    }
}
