package unnamed

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeysetsTest {
    /** A message whose field 1 holds one varint. */
    class VarintMessage(val number: Int) : ProtoMessage()

    private val schema = object : Schema {
        override fun writeTo(message: ProtoMessage, holder: WrapperHolder?) {
            val writer = holder!!.value as ProtoWriter
            writer.writeTag(1, 0)
            writer.writeVarint32((message as VarintMessage).number)
        }

        override fun serializedSize(message: ProtoMessage): Int =
            ByteArrayOutputStream().also { writeTo(message, WrapperHolder(ProtoWriter(it))) }.size()
    }

    /** Parses a one-byte format, 1 for valid; the key holds the format byte plus one. */
    private val factory = object : KeyTypeManagerImpl.KeyFactory {
        override fun parseFormat(serialized: Bytes): Any =
            (serialized as LiteralBytes).bytes.singleOrNull() ?: throw InvalidProtoException("malformed format")

        override fun validateFormat(format: Any) {
            if (format != 1.toByte()) throw GeneralSecurityException("invalid format")
        }

        override fun createKey(format: Any) = object : KeyTypeManagerImpl.Key {
            override fun toBytes() = LiteralBytes(byteArrayOf(((format as Byte) + 1).toByte()))
        }
    }

    private fun manager(kind: Int) = KeyTypeManagerImpl("type.test/Key", kind.toByte(), factory, mapOf(Runnable::class.java to null))

    private fun bytesOf(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun writesProtobufWireBytes() {
        val out = ByteArrayOutputStream()
        val holder = WrapperHolder(ProtoWriter(out))
        holder.writeBytes(2, LiteralBytes(bytesOf(1, 2, 3)))
        assertArrayEquals(bytesOf(0x12, 3, 1, 2, 3), out.toByteArray())

        out.reset()
        holder.writeMessage(1, VarintMessage(150), schema)
        assertArrayEquals(bytesOf(0x0A, 3, 0x08, 0x96, 0x01), out.toByteArray())

        out.reset()
        holder.writeGroup(1, VarintMessage(1), schema)
        assertArrayEquals(bytesOf(0x0B, 0x08, 1, 0x0C), out.toByteArray())
    }

    @Test
    fun addKeyAddsEnabledEntriesWithDistinctIds() {
        KeyRegistry.register(manager(0))
        val template = KeyTemplateMessage("type.test/Key", LiteralBytes(bytesOf(1)), PrefixType.RAW)
        val keyset = WrapperHolder(KeysetMessageBuilder(KeysetMessage()), 2)
        keyset.addKey(template)
        val first = keyset.getKeysetHandle()
        keyset.addKey(template)
        val keys = keyset.getKeysetHandle().keyset.keys()

        assertEquals(1, first.keyset.keys().size)
        assertEquals(2, keys.size)
        assertNotEquals(keys[0].keyId(), keys[1].keyId())
        for (key in keys) {
            assertTrue(key.enabled && keyset.hasKeyId(key.keyId()))
            assertEquals(PrefixType.RAW, key.prefixType)
            assertEquals("type.test/Key", key.keyData!!.typeUrl)
            assertArrayEquals(bytesOf(2), (key.keyData!!.value as LiteralBytes).bytes)
        }
        assertFalse(keyset.hasKeyId(generateSequence(0) { it + 1 }.first { id -> keys.none { it.keyId() == id } }))
        assertThrows(GeneralSecurityException::class.java) { keyset.createKeyEntry(KeyDataMessage(), PrefixType.UNKNOWN_PREFIX) }
        assertThrows(GeneralSecurityException::class.java) {
            keyset.addKey(KeyTemplateMessage("type.test/Other", LiteralBytes(bytesOf(1)), PrefixType.RAW))
        }
    }

    @Test
    fun createKeyDataTakesMaterialFromTheManagerKind() {
        for ((kind, material) in listOf(8 to MaterialType.REMOTE, 9 to MaterialType.REMOTE, 3 to MaterialType.SYMMETRIC)) {
            val data = WrapperHolder(manager(kind), Runnable::class.java).createKeyData(LiteralBytes(bytesOf(1)))
            assertEquals(material, data.materialType)
            assertEquals("type.test/Key", data.typeUrl)
            assertArrayEquals(bytesOf(2), (data.value as LiteralBytes).bytes)
        }
        val holder = WrapperHolder(manager(0), Void::class.java)
        val failure = assertThrows(GeneralSecurityException::class.java) { holder.createKeyData(LiteralBytes(ByteArray(0))) }
        assertEquals("Unexpected proto", failure.message)
        assertTrue(failure.cause is InvalidProtoException)
        assertEquals("invalid format", assertThrows(GeneralSecurityException::class.java) {
            holder.createKeyData(LiteralBytes(bytesOf(5)))
        }.message)
        assertThrows(IllegalArgumentException::class.java) { WrapperHolder(manager(0), String::class.java) }
    }

    @Test
    fun keysetConfigNeedsANameAndKeepsTheStorage() {
        val context = RuntimeEnvironment.getApplication()
        val storage = WrapperHolder(1.toByte())
        val failure = assertThrows(NullPointerException::class.java) { WrapperHolder(KeysetConfig(context, null, "prefs", storage)) }
        assertEquals("keysetName cannot be null", failure.message)
        assertSame(storage, WrapperHolder(KeysetConfig(context, "keyset", "prefs", storage)).value)
        assertSame(storage, WrapperHolder(KeysetConfig(context, "keyset", null, storage)).value)
    }
}
