// The example, left out of the default test run: uses WrapperHolder as a caller would and prints the results.
package unnamed.example

import android.content.ClipData
import android.view.ContentInfo
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.LiteralBytes
import unnamed.ProtoWriter
import unnamed.WrapperHolder

@RunWith(RobolectricTestRunner::class)
class WrapperHolderExample {
    @Test
    fun run() {
        // Builds content info from plain-text clip data with the clipboard source, adds the
        // plain-text conversion flag, and prints the built object's holder.
        val builder = WrapperHolder(ClipData.newPlainText("note", "Hello"), ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        println("content info: " + builder.build().holder)

        // Built from a single byte, then filled with a name and a count entry and printed through
        // its toString.
        val data = WrapperHolder(27.toByte())
        data.put("name", "example")
        data.put("count", 3)
        println("json data: $data")

        println("plugin classes: " + WrapperHolder(RuntimeEnvironment.getApplication().assets, 0).loadPluginClasses())

        val out = ByteArrayOutputStream()
        // Writes "hi" as field 1. "%02x" prints each byte as two hex digits, and a negative byte
        // also stays two digits, because a Byte is formatted in its own 8-bit width.
        WrapperHolder(ProtoWriter(out)).writeBytes(1, LiteralBytes("hi".toByteArray()))
        println("protobuf bytes: " + out.toByteArray().joinToString(" ") { "%02x".format(it) })
    }
}
