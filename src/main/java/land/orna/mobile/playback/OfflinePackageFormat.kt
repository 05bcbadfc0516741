/*
 * Defines a canonical big-endian binary layout for an offline package: an inventory of
 * hex-identified files, a 30-byte package header that gives the inventory's length, and additional
 * authenticated data for the metadata and for each 64 KiB chunk of a file. Inventory and Entry
 * check every rule in their constructors, and decodeInventory rebuilds through those constructors,
 * so parsed and built inventories must meet the same rules. decodeHeader accepts only bytes that
 * header would produce again exactly. metadataAad and chunkAad share a prefix built from a Context
 * and differ by a kind byte. The chunk helpers compute sizes and offsets, allowing 28 extra bytes
 * per stored chunk.
 */
package land.orna.mobile.playback

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Collections

/** Canonical offline package format. */
object OfflinePackageFormat {
    const val CHUNK_BYTES = 65_536
    const val MAX_FILE_BYTES = 8_388_608L
    const val MAX_PACKAGE_BYTES = 67_108_864L
    const val MAX_FILES = 128
    const val METADATA_NAME = "manifest.enc"

    /**
     * Written as one byte; decodeInventory maps the byte back and rejects any value with no
     * matching kind.
     */
    enum class Kind(val wire: Int) { PLAYLIST(0), INIT(1), SEGMENT(2) }

    class Entry(
        val fileId: String,
        val kind: Kind,
        val plainLength: Long,
        sha256: ByteArray,
    ) {
        private val hash: ByteArray
        /**
         * Returns a copy, and the constructor stores its own copy, so no caller can change the
         * stored hash.
         */
        val sha256: ByteArray get() = hash.copyOf()

        init {
            require(sha256.size == 32) { "Invalid hash" }
            hash = sha256.copyOf()
            // Called only for its check: fileId must be exactly 32 lowercase hex characters.
            idBytes(fileId)
            require(plainLength in 1..MAX_FILE_BYTES && hash.size == 32) {
                "Invalid package descriptor"
            }
            // A playlist must fit in a single chunk.
            if (kind == Kind.PLAYLIST) require(plainLength <= CHUNK_BYTES) { "Invalid playlist length" }
        }
    }

    class Inventory(val rootId: String, entries: List<Entry>) {
        val entries: List<Entry>

        init {
            require(entries.size in 1..MAX_FILES) { "Invalid inventory count" }
            // Rebuilding each Entry runs its checks again and takes fresh hash copies.
            val copies = entries.map { Entry(it.fileId, it.kind, it.plainLength, it.sha256) }
            this.entries = Collections.unmodifiableList(copies)
            idBytes(rootId)
            require(this.entries.size in 1..MAX_FILES) { "Invalid inventory count" }
            val ordered = this.entries.map { it.fileId }
            // Ids must be strictly ascending. String order on lowercase hex matches the order of
            // the encoded bytes, and duplicates fail the set-size test.
            require(ordered == ordered.sorted() && ordered.toSet().size == ordered.size) {
                "Invalid inventory ordering"
            }
            // There must be exactly one playlist, and its id must equal rootId; zero or two
            // playlists give null and fail.
            require(this.entries.filter { it.kind == Kind.PLAYLIST }.singleOrNull()?.fileId == rootId) {
                "Invalid inventory root"
            }
            // This is needed because 128 files of 8 MiB each would total 1 GiB, well over the 64
            // MiB package limit.
            require(this.entries.sumOf { it.plainLength } <= MAX_PACKAGE_BYTES) { "Invalid inventory size" }
        }

        /**
         * The layout is magic (8 bytes), version (2), count (4) and root id (16), which makes 30
         * bytes. Then each entry takes 57 bytes: id (16), kind (1), length (8) and hash (32).
         */
        fun encode(): ByteArray = binary { out ->
            out.write(inventoryMagic)
            out.writeShort(1)
            out.writeInt(entries.size)
            out.write(idBytes(rootId))
            entries.forEach { entry ->
                out.write(idBytes(entry.fileId))
                out.writeByte(entry.kind.wire)
                out.writeLong(entry.plainLength)
                out.write(entry.sha256)
            }
        }

        /**
         * Hashes the canonical encoding, so equal inventories give equal digests.
         */
        fun digest(): ByteArray = MessageDigest.getInstance("SHA-256").digest(encode())
    }

    class Context(
        val account: String,
        val device: String,
        val session: String,
        val rendition: String,
        digest: ByteArray,
    ) {
        private val hash: ByteArray
        val digest: ByteArray get() = hash.copyOf()

        init {
            require(digest.size == 32) { "Invalid digest" }
            hash = digest.copyOf()
            listOf(account, device, session, rendition).forEach {
                // Each value needs 1 to 512 chars and 1 to 512 UTF-8 bytes; strictUtf8 throws on
                // unpaired surrogates.
                require(it.length in 1..512 && strictUtf8(it).size in 1..512) { "Invalid context" }
            }
            require(hash.size == 32) { "Invalid digest" }
        }
    }

    fun decodeInventory(input: ByteArray): Inventory {
        // The bounds are 30 + 57 × 1 = 87 and 30 + 57 × 128 = 7,326.
        require(input.size in 87..7_326) { "Invalid inventory bytes" }
        val data = input.copyOf()
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        require(buffer.readBytes(8).contentEquals(inventoryMagic) && buffer.short.toInt() == 1) {
            "Invalid inventory version"
        }
        val count = buffer.int
        // The length must match the count exactly, so trailing or missing bytes are rejected.
        require(count in 1..MAX_FILES && data.size == 30 + count * 57) { "Invalid inventory length" }
        val root = buffer.readBytes(16).hex()
        val entries = List(count) {
            val id = buffer.readBytes(16).hex()
            // The mask reads the kind byte as unsigned (0 to 255).
            val wire = buffer.get().toInt() and 0xFF
            val kind = Kind.entries.singleOrNull { kind -> kind.wire == wire }
                ?: throw IllegalArgumentException("Invalid kind")
            // Arguments are evaluated left to right, reading the length and then the hash in
            // encode's order.
            Entry(id, kind, buffer.long, buffer.readBytes(32))
        }
        // The constructor checks ordering, the root playlist and the size total.
        return Inventory(root, entries)
    }

    fun header(packageId: String, metadataLength: Int): ByteArray {
        // The length must describe a whole number of entries: for example 144 = 30 + 2 × 57
        // passes, but 145 fails.
        require(metadataLength in 87..7_326 && (metadataLength - 30) % 57 == 0) {
            "Invalid metadata length"
        }
        return binary {
            it.write(packageMagic)
            it.writeShort(1)
            it.write(idBytes(packageId))
            it.writeInt(metadataLength)
        }
    }

    fun decodeHeader(input: ByteArray, expectedPackageId: String): Int {
        require(input.size == 30) { "Invalid package header" }
        val data = input.copyOf()
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        require(buffer.readBytes(8).contentEquals(packageMagic) && buffer.short.toInt() == 1 &&
            buffer.readBytes(16).contentEquals(idBytes(expectedPackageId))
        ) { "Invalid package header" }
        val length = buffer.int
        // Re-encoding rejects any length that header refuses, including negative ints read from
        // the stream.
        require(header(expectedPackageId, length).contentEquals(data)) { "Noncanonical package header" }
        return length
    }

    fun metadataAad(context: Context, packageId: String, header: ByteArray): ByteArray {
        require(header.size == 30) { "Invalid package header" }
        val copy = header.copyOf()
        // Called only to check the header against packageId; its result is discarded.
        decodeHeader(copy, packageId)
        return binary { out ->
            out.aadPrefix(context, packageId, 0)
            out.write(copy)
        }
    }

    fun chunkAad(
        context: Context,
        packageId: String,
        fileId: String,
        index: Long,
        plainLength: Int,
    ): ByteArray {
        // The index fits in unsigned 32 bits; toInt keeps those same bits even when the signed
        // value turns negative.
        require(index in 0L..0xFFFF_FFFFL && plainLength in 1..CHUNK_BYTES) { "Invalid chunk" }
        return binary { out ->
            out.aadPrefix(context, packageId, 1)
            out.write(idBytes(fileId))
            out.writeInt(index.toInt())
            out.writeInt(plainLength)
        }
    }

    fun encryptedLength(plainLength: Long): Long {
        require(plainLength in 1..MAX_FILE_BYTES) { "Invalid file length" }
        // Example: 65,537 bytes gives 2 chunks, so 65,537 + 2 × 28 = 65,593.
        return Math.addExact(plainLength, Math.multiplyExact(chunkCount(plainLength), 28L))
    }

    fun chunkCount(plainLength: Long): Long {
        require(plainLength in 1..MAX_FILE_BYTES) { "Invalid file length" }
        // Ceiling division: 65,536 gives 1 chunk and 65,537 gives 2.
        return ((plainLength - 1) / CHUNK_BYTES) + 1
    }

    fun chunkOffset(index: Long, plainLength: Long): Long {
        require(index >= 0 && index < chunkCount(plainLength)) { "Invalid chunk index" }
        // Each chunk before this one takes 65,536 + 28 = 65,564 stored bytes.
        return Math.multiplyExact(index, (CHUNK_BYTES + 28).toLong())
    }

    fun chunkLength(index: Long, plainLength: Long): Int {
        // Called only to check the index against the file length.
        chunkOffset(index, plainLength)
        // Only the last chunk can be short: for 65,537 bytes, chunk 1 holds 1 byte.
        return minOf(CHUNK_BYTES.toLong(), plainLength - index * CHUNK_BYTES).toInt()
    }

    fun fileName(fileId: String): String {
        idBytes(fileId)
        return "$fileId.enc"
    }

    private fun DataOutputStream.aadPrefix(context: Context, packageId: String, kind: Int) {
        // Each string is preceded by a 4-byte byte count, so different field splits cannot produce
        // the same bytes.
        writeLengthPrefixed("ORNA-OFFLINE-AAD-v1")
        writeShort(1)
        writeByte(kind)
        write(idBytes(packageId))
        writeLengthPrefixed(context.account)
        writeLengthPrefixed(context.device)
        writeLengthPrefixed(context.session)
        writeLengthPrefixed(context.rendition)
        write(context.digest)
    }

    private fun DataOutputStream.writeLengthPrefixed(value: String) {
        val bytes = strictUtf8(value)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun strictUtf8(value: String): ByteArray {
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(value))
        return ByteArray(encoded.remaining()).also { encoded.get(it) }
    }

    private fun idBytes(value: String): ByteArray {
        require(value.length == 32 && value.all { it in '0'..'9' || it in 'a'..'f' }) {
            "Invalid opaque id"
        }
        // Each pair of hex digits becomes one byte; "ff" becomes -1.
        return ByteArray(16) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun ByteBuffer.readBytes(size: Int): ByteArray = ByteArray(size).also { get(it) }
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun binary(write: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { raw -> DataOutputStream(raw).use(write) }.toByteArray()

    private val inventoryMagic = "ORNAINV1".toByteArray(Charsets.US_ASCII)
    private val packageMagic = "ORNAOFF1".toByteArray(Charsets.US_ASCII)
}
