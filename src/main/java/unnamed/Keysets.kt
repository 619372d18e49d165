/*
 * Protobuf writing and the keyset messages, builders and registry that the keyset, key data and
 * writer roles of WrapperHolder use.
 */
package unnamed

import android.content.Context
import java.io.IOException
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.SecureRandom

/** Writes protobuf wire data to the output that its caller hands it. */
class ProtoWriter(private val out: OutputStream) {
    @JvmField var writer: WrapperHolder? = null

    /**
     * Packs the field number above the three wire-type bits. Field 2 with wire type 2 gives (2 shl
     * 3) or 2 = 0x12, and field 1 with wire type 0 gives 8.
     */
    fun writeTag(fieldNumber: Int, wireType: Int) = writeVarint32((fieldNumber shl 3) or wireType)

    /**
     * Emits the value seven bits at a time, lowest group first, setting 0x80 on every byte but the
     * last. The unsigned shift makes a negative Int end after five bytes. Example: 150 is
     * 1001_0110, so it writes 0x96 then 0x01.
     */
    fun writeVarint32(value: Int) {
        var v = value
        while (v and 0x7F.inv() != 0) {
            out.write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        out.write(v)
    }

    fun writeRaw(bytes: ByteArray, offset: Int, length: Int) = out.write(bytes, offset, length)
}

/** Writes a message's fields through a holder of kind 10 and knows the size of what it writes. */
interface Schema {
    fun writeTo(message: ProtoMessage, holder: WrapperHolder?)
    fun serializedSize(message: ProtoMessage): Int
}

open class ProtoMessage : Cloneable {
    fun serializedSize(schema: Schema): Int = schema.serializedSize(this)
    /**
     * Object.clone copies fields shallowly, so a subclass with a mutable collection must copy it
     * itself, as KeysetMessage does.
     */
    public override fun clone(): ProtoMessage = super.clone() as ProtoMessage
}

abstract class Bytes {
    abstract fun size(): Int
    abstract fun offset(): Int
}

class LiteralBytes(@JvmField val bytes: ByteArray) : Bytes() {
    override fun size(): Int = bytes.size
    override fun offset(): Int = 0
}

/** A builder that copies its instance before the first change after build() handed it out. */
class KeysetMessageBuilder(@JvmField var instance: ProtoMessage) {
    /**
     * Set by build and cleared by copyOnWrite once it has cloned.
     */
    private var built = false

    /**
     * Callers must run this before each change to instance. Once build has handed the instance
     * out, this clones it so the handed-out message keeps its content. KeysetsTest checks this
     * through a handle taken after the first addKey, which still holds one key after the second.
     */
    fun copyOnWrite() {
        if (built) {
            instance = instance.clone()
            built = false
        }
    }

    /**
     * Returns the live instance without copying. The copy is left to the next copyOnWrite.
     */
    fun build(): ProtoMessage {
        built = true
        return instance
    }
}

class KeysetMessage : ProtoMessage() {
    private var keys = ArrayList<KeyEntry>()
    fun keys(): List<KeyEntry> = keys
    fun addKey(entry: KeyEntry) {
        keys.add(entry)
    }
    /**
     * Gives the clone its own list, so keys added to either copy stay out of the other. The
     * KeyEntry objects themselves are shared.
     */
    override fun clone(): ProtoMessage = (super.clone() as KeysetMessage).also { it.keys = ArrayList(keys) }
}

class KeyEntry : ProtoMessage() {
    @JvmField var keyData: KeyDataMessage? = null
    @JvmField var keyId = 0
    @JvmField var enabled = false
    @JvmField var prefixType = PrefixType.UNKNOWN_PREFIX

    fun keyId(): Int = keyId
    fun setKeyData(data: KeyDataMessage) {
        keyData = data
    }
    fun setKeyId(id: Int) {
        keyId = id
    }
    fun markEnabled() {
        enabled = true
    }
    fun setPrefixType(type: PrefixType) {
        prefixType = type
    }

    companion object {
        /**
         * Each call wraps a fresh KeyEntry, so builders never share an entry.
         */
        @JvmStatic
        fun newBuilder() = KeysetMessageBuilder(KeyEntry())
    }
}

class KeyDataMessage : ProtoMessage() {
    @JvmField var typeUrl = ""
    @JvmField var value: Bytes = LiteralBytes(ByteArray(0))
    @JvmField var materialType: MaterialType? = null

    fun setTypeUrl(url: String) {
        typeUrl = url
    }
    fun setValue(bytes: Bytes) {
        value = bytes
    }
    fun setMaterialType(type: MaterialType) {
        materialType = type
    }

    companion object {
        @JvmStatic
        fun newBuilder() = KeysetMessageBuilder(KeyDataMessage())
    }
}

enum class PrefixType { UNKNOWN_PREFIX, RAW }

enum class MaterialType { SYMMETRIC, REMOTE }

/**
 * typeUrl selects the manager in KeyRegistry, and value is the serialized key format that its
 * KeyFactory parses.
 */
class KeyTemplateMessage(@JvmField val typeUrl: String, @JvmField val value: Bytes, private val prefixType: PrefixType) {
    fun outputPrefix(): PrefixType = prefixType
}

/**
 * The private constructor leaves of as the only way in. It wraps the keyset without copying it.
 */
class KeysetView private constructor(@JvmField val keyset: KeysetMessage) {
    companion object {
        @JvmStatic
        fun of(keyset: KeysetMessage) = KeysetView(keyset)
    }
}

object RandomIds {
    private val random = SecureRandom()
    /**
     * Any Int can come back, zero and negatives included, and nothing here avoids an id already in
     * use.
     */
    @JvmStatic
    fun newKeyId(): Int = random.nextInt()
}

class InvalidProtoException(message: String) : IOException(message)

/** Key type managers by type URL. */
object KeyRegistry {
    /**
     * Guarded by the object's monitor: register is synchronized, and newKeyData reads inside a
     * synchronized block.
     */
    private val managers = HashMap<String, KeyTypeManagerImpl>()

    @JvmStatic
    @Synchronized
    fun register(manager: KeyTypeManagerImpl) {
        // A manager with the same type URL replaces the earlier one.
        managers[manager.typeUrl()] = manager
    }

    @JvmStatic
    @Throws(GeneralSecurityException::class)
    fun newKeyData(template: KeyTemplateMessage): KeyDataMessage {
        // Only the lookup holds the lock, so key creation runs outside it. An unknown type URL
        // ends in GeneralSecurityException.
        val manager = synchronized(this) { managers[template.typeUrl] }
            ?: throw GeneralSecurityException("No key manager found for key type " + template.typeUrl)
        // KeysetsTest shows that a holder built with Void as the primitive class is accepted,
        // while one built with String is rejected with IllegalArgumentException.
        return WrapperHolder(manager, Void::class.java).createKeyData(template.value)
    }
}

/**
 * createKeyData reads kind: KeysetsTest expects 8 and 9 to give REMOTE material and 3 to give
 * SYMMETRIC.
 */
class KeyTypeManagerImpl(
    private val typeUrl: String,
    @JvmField val kind: Byte,
    private val factory: KeyFactory,
    @JvmField val primitiveFactories: Map<Class<*>, Any?>,
) {
    fun typeUrl(): String = typeUrl
    fun keyFactory(): KeyFactory = factory

    /** Makes keys from a serialized key format; its caller gives it. */
    interface KeyFactory {
        /**
         * A malformed format must throw InvalidProtoException. KeysetsTest expects createKeyData
         * to turn it into a GeneralSecurityException reading Unexpected proto, with this exception
         * as its cause.
         */
        @Throws(InvalidProtoException::class)
        fun parseFormat(serialized: Bytes): Any
        @Throws(GeneralSecurityException::class)
        fun validateFormat(format: Any)
        @Throws(GeneralSecurityException::class)
        fun createKey(format: Any): Key
    }

    interface Key {
        fun toBytes(): Bytes
    }
}

/**
 * KeysetsTest expects a null keysetName to be refused with NullPointerException, while
 * prefFileName may be null.
 */
class KeysetConfig(
    @JvmField val context: Context,
    @JvmField val keysetName: String?,
    @JvmField val prefFileName: String?,
    @JvmField val storage: WrapperHolder?,
)
