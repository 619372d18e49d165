/*
 * Plugin base types, the URI reads that WrapperHolder runs on the IO dispatcher and the emoji
 * font metadata load.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.ThreadFactory
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The class that plugins extend. */
open class PluginBase

/**
 * LoadingTest checks its message for an unknown class and for JSON that does not parse.
 */
class PluginLoadException(message: String) : Exception(message)

/** The byte range that loadDocument reads. */
class UriRequestOptions(@JvmField val offset: Long, @JvmField val length: Int)

/**
 * holder.value must be a ContentResolver. A null stream becomes a FileNotFoundException carrying
 * the URI, the same type that a missing file gives.
 */
private fun openUri(holder: WrapperHolder, uri: Uri): InputStream =
    (holder.value as ContentResolver).openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

/** Variant 0 reads a URI's metadata, variant 1 its bytes. */
class UriTask(
    private val holder: WrapperHolder,
    private val uri: Uri,
    private val continuation: Continuation<*>?,
    private val variant: Int,
) : suspend (CoroutineScope) -> Result<Any?> {
    /**
     * runCatching turns every throw, whether from the casts, the null check on query or the reads,
     * into a failed Result, so callers read errors from the Result.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = runCatching {
        when (variant) {
            0 -> {
                val resolver = holder.value as ContentResolver
                resolver.query(uri, null, null, null, null)!!.use { cursor ->
                    if (!cursor.moveToFirst()) throw FileNotFoundException(uri.toString())
                    val data = JsonData()
                    data.put("name", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")))
                    // LoadingTest expects a null _size to fall back to the stream's length, which
                    // is 10 for its /b file.
                    data.put("size", holder.getSize(cursor, uri))
                    data.put("mimeType", resolver.getType(uri))
                    // LoadingTest expects datetaken to be used as is (1000). Without it,
                    // date_added seconds are multiplied by 1000 (7 gives 7000), and with neither
                    // the result is 0.
                    data.put("dateTaken", WrapperHolder.getDateTaken(cursor))
                    data
                }
            }
            else -> openUri(holder, uri).use { it.readBytes() }
        }
    }
}

/** Variant 1 reads a URI as text in the charset named by the argument, variant 2 a byte range. */
class UriArgumentTask(
    private val holder: WrapperHolder,
    private val uri: Uri,
    private val argument: Any?,
    private val continuation: Continuation<*>?,
    private val variant: Int,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = runCatching {
        openUri(holder, uri).use { input ->
            when (variant) {
                // An unknown charset name throws inside runCatching. Example: héllo is six UTF-8
                // bytes, so read as ISO-8859-1 it gives six characters.
                1 -> String(input.readBytes(), Charset.forName(argument as String))
                else -> {
                    val request = argument as UriRequestOptions
                    // skipNBytes throws EOFException when the stream ends before offset.
                    // readNBytes then returns fewer than length bytes if the stream ends early.
                    // Offset 3 and length 4 over 0123456789 give 3456.
                    input.skipNBytes(request.offset)
                    input.readNBytes(request.length)
                }
            }
        }
    }
}

interface MetadataLoader {
    fun load(callback: LoaderCallback)
}

interface LoaderCallback {
    fun onLoaded(metadata: ByteArray)
    fun onFailed(throwable: Throwable?)
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    /**
     * Every thread gets the same name, which LoadingTest uses to see where the callback ran.
     */
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, name)
}

/** Variant 0 reads the emoji font that the device's font provider serves. */
class LoaderRunnable(
    private val holder: WrapperHolder,
    private val callback: LoaderCallback,
    private val executor: ExecutorService,
    private val variant: Int,
) : Runnable {
    override fun run() {
        try {
            val context = holder.value as Context
            // Takes the first resolved entry that has providerInfo. If there is none, the
            // FileNotFoundException reaches onFailed.
            val provider = context.packageManager.queryIntentContentProviders(Intent(EMOJI_FONT_ACTION), 0)
                .firstNotNullOfOrNull { it.providerInfo }
                ?: throw FileNotFoundException("No emoji font provider")
            // The URI has a scheme and an authority but no path, so the provider is asked for its
            // root.
            val uri = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(provider.authority).build()
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw FileNotFoundException(uri.toString())
            callback.onLoaded(bytes)
        } catch (e: Throwable) {
            // A failure of any step above, including a null stream, reaches onFailed.
            callback.onFailed(e)
        } finally {
            // Runs whether loading worked or not, so the executor's thread can end after this one
            // task.
            executor.shutdown()
        }
    }

    companion object {
        const val EMOJI_FONT_ACTION = "androidx.content.action.LOAD_EMOJI_FONT"
    }
}
