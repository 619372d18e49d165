/*
 * Checks WrapperHolder's protobuf writing, keyset building, key data creation and KeysetConfig
 * handling against a test key manager. The schema writes field 1 as one varint and measures itself
 * by writing to a scratch buffer. The key factory reads a one-byte format and makes a key one
 * greater, so every expected byte here can be traced by hand.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import org.junit.Assert.*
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
        /**
         * Size is found by writing into a throwaway stream through a second holder, so it always
         * matches what writeTo emits.
         */
        override fun serializedSize(message: ProtoMessage) =
            ByteArrayOutputStream().also { writeTo(message, WrapperHolder(ProtoWriter(it))) }.size()
    }

    /** A one-byte format; its key is that byte plus one. */
    private val factory = object : KeyTypeManagerImpl.KeyFactory {
        // A format that is not exactly one byte fails as a malformed proto.
        override fun parseFormat(serialized: Bytes): Any =
            (serialized as LiteralBytes).bytes.singleOrNull() ?: throw InvalidProtoException("malformed")
        override fun validateFormat(format: Any) {}
        override fun createKey(format: Any) = object : KeyTypeManagerImpl.Key {
            override fun toBytes() = LiteralBytes(byteArrayOf(((format as Byte) + 1).toByte()))
        }
    }

    /**
     * kind decides the material type in createKeyData. The primitive map lists Runnable only.
     */
    private fun manager(kind: Int) = KeyTypeManagerImpl("type.test/Key", kind.toByte(), factory, mapOf(Runnable::class.java to null))

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun writesWireBytes() {
        val out = ByteArrayOutputStream()
        val holder = WrapperHolder(ProtoWriter(out))
        holder.writeBytes(2, LiteralBytes(bytes(1, 2, 3)))
        holder.writeMessage(1, VarintMessage(150), schema)
        holder.writeGroup(1, VarintMessage(1), schema)
        // Traced: 0x12 is field 2 length-delimited, then length 3 and the bytes. 0x0A is field 1
        // length-delimited with length 3, the schema's size of 8, 0x96, 0x01 (150). 0x0B opens
        // group 1, 8 1 is its body, and 0x0C closes it.
        assertArrayEquals(bytes(0x12, 3, 1, 2, 3, 0x0A, 3, 8, 0x96, 1, 0x0B, 8, 1, 0x0C), out.toByteArray())
    }

    @Test
    fun addKeyAddsEnabledEntriesWithDistinctIds() {
        // Registration is global, so this type URL stays registered for later tests.
        KeyRegistry.register(manager(0))
        val template = KeyTemplateMessage("type.test/Key", LiteralBytes(bytes(1)), PrefixType.RAW)
        val keyset = WrapperHolder(KeysetMessageBuilder(KeysetMessage()), 2)
        keyset.addKey(template)
        // first is taken before the second addKey and must still hold one key afterwards, so the
        // second addKey cannot change the keyset it holds.
        val first = keyset.getKeysetHandle()
        keyset.addKey(template)
        val keys = keyset.getKeysetHandle().keyset.keys()
        assertEquals(listOf(1, 2), listOf(first.keyset.keys().size, keys.size))
        assertNotEquals(keys[0].keyId(), keys[1].keyId())
        for (key in keys) {
            assertTrue(key.enabled && keyset.hasKeyId(key.keyId()) && key.prefixType == PrefixType.RAW)
            // Template byte 1 becomes key byte 2 through the factory.
            assertArrayEquals(bytes(2), (key.keyData!!.value as LiteralBytes).bytes)
        }
        // The smallest non-negative id that no key uses must not be reported as present.
        assertFalse(keyset.hasKeyId(generateSequence(0) { it + 1 }.first { id -> keys.none { it.keyId() == id } }))
        // A bare KeyDataMessage with UNKNOWN_PREFIX is refused.
        assertThrows(GeneralSecurityException::class.java) { keyset.createKeyEntry(KeyDataMessage(), PrefixType.UNKNOWN_PREFIX) }
        assertThrows(GeneralSecurityException::class.java) {
            // A template whose type URL has no registered manager fails in KeyRegistry.
            keyset.addKey(KeyTemplateMessage("type.test/Other", LiteralBytes(bytes(1)), PrefixType.RAW))
        }
    }

    @Test
    fun createKeyDataTakesMaterialFromTheKind() {
        for ((kind, material) in listOf(8 to MaterialType.REMOTE, 9 to MaterialType.REMOTE, 3 to MaterialType.SYMMETRIC)) {
            // Runnable is in the manager's primitive map, so the holder accepts it.
            val data = WrapperHolder(manager(kind), Runnable::class.java).createKeyData(LiteralBytes(bytes(1)))
            assertEquals(listOf<Any?>(material, "type.test/Key", 2.toByte()), listOf(data.materialType, data.typeUrl, (data.value as LiteralBytes).bytes[0]))
        }
        val failure = assertThrows(GeneralSecurityException::class.java) {
            // An empty format fails parseFormat.
            WrapperHolder(manager(0), Void::class.java).createKeyData(LiteralBytes(ByteArray(0)))
        }
        assertEquals("Unexpected proto", failure.message)
        assertTrue(failure.cause is InvalidProtoException)
        // String is refused at construction, while Void above is accepted.
        assertThrows(IllegalArgumentException::class.java) { WrapperHolder(manager(0), String::class.java) }
    }

    @Test
    fun keysetConfigNeedsANameAndKeepsTheStorage() {
        val context = RuntimeEnvironment.getApplication()
        val storage = WrapperHolder(1.toByte())
        // A null keysetName fails at construction with this exact message.
        val failure = assertThrows(NullPointerException::class.java) { WrapperHolder(KeysetConfig(context, null, "prefs", storage)) }
        assertEquals("keysetName cannot be null", failure.message)
        assertSame(storage, WrapperHolder(KeysetConfig(context, "keyset", "prefs", storage)).value)
        // prefFileName may be null. Either way, value is the storage holder itself.
        assertSame(storage, WrapperHolder(KeysetConfig(context, "keyset", null, storage)).value)
    }
}
