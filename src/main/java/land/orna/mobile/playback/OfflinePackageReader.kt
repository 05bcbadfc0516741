/*
 * Serves the decrypted bytes of one file inside an encrypted offline package, named by an
 * orna-offline URI. `open` checks that the owner and permit match the package context and decrypts
 * the metadata inventory. It then checks the inventory digest, decrypts and hash-checks the root
 * playlist, and rewrites it with `OfflineHlsProjection`. A playlist request is then served from
 * that rewritten copy held in memory; any other file is decrypted one chunk per `read`. `read`
 * takes a snapshot under `monitor`, decrypts outside the lock, and commits under the lock only if
 * nothing changed. `close` wipes the projection and closes the file once.
 */
package land.orna.mobile.playback

import java.security.MessageDigest

class OfflinePackageReader private constructor(
    private val context: OfflinePackageFormat.Context,
    private val authority: OfflineLeaseAuthority,
    private val permit: OfflineLeaseAuthority.Permit,
    private val owner: OfflineLeaseAuthority.Owner,
    private val runtime: Any,
    private val key: OfflinePackageCipher.KeyPort,
    private val packageId: String,
    private val entry: OfflinePackageFormat.Entry,
    private val file: OfflinePackageSource.File?,
    private var projection: ByteArray?,
    private var position: Long,
    private var remaining: Long,
    val uri: String,
) : AutoCloseable {
    /**
     * Guards `busy`, `closed`, `position`, `remaining` and `projection`; decryption itself runs
     * outside it.
     */
    private val monitor = Object()
    /**
     * True while a `read` is in flight; a second overlapping `read` throws instead of waiting.
     */
    private var busy = false
    private var closed = false

    /**
     * Bytes left in the requested range, counted from the current position; throws once the reader
     * is closed.
     */
    val availableLength: Long
        get() = synchronized(monitor) { if (closed) throw IllegalStateException("Reader closed") else remaining }

    /**
     * Returns the number of bytes copied, 0 when `length` is 0, and -1 once `remaining` reaches 0.
     */
    fun read(target: ByteArray, offset: Int, length: Int): Int {
        require(offset >= 0 && length >= 0 && offset <= target.size && length <= target.size - offset) {
            "Invalid read bounds"
        }
        // Snapshot of position, remaining and projection, so chunk decryption can run without
        // holding the lock.
        val captured = synchronized(monitor) {
            if (closed || busy) throw IllegalStateException("Reader unavailable")
            busy = true
            Triple(position, remaining, projection)
        }
        var decrypted: ByteArray? = null
        var decryptedOffset = 0
        try {
            // Consults the permit through `authority` before any chunk is decrypted.
            authority.withValidPermit(permit, owner, runtime, context.device) { }
            // A single read never crosses a 64 KiB plaintext chunk boundary.
            val count = when {
                length == 0 -> 0
                // Example: 10 bytes before a chunk boundary with `length` 100 and plenty
                // remaining, count is 10 and the caller must read again.
                captured.second == 0L -> -1
                else -> minOf(
                    length.toLong(),
                    captured.second,
                    OfflinePackageFormat.CHUNK_BYTES - (captured.first % OfflinePackageFormat.CHUNK_BYTES),
                ).toInt()
            }
            if (count > 0) {
                // The projection is the whole playlist plaintext, so the stream position is the
                // offset into it; `toInt` fits because position never exceeds the projection size.
                if (captured.third != null) {
                    decrypted = captured.third
                    decryptedOffset = captured.first.toInt()
                } else {
                    // Otherwise position / CHUNK_BYTES picks the chunk and the remainder is the
                    // start inside it; `file` is non-null here because `open` sets it for every
                    // non-playlist entry.
                    decryptedOffset = (captured.first % OfflinePackageFormat.CHUNK_BYTES).toInt()
                    decrypted = decryptChunk(
                        file!!,
                        entry,
                        captured.first / OfflinePackageFormat.CHUNK_BYTES,
                        key,
                        context,
                        packageId,
                    )
                }
            }
            return authority.withValidPermit(permit, owner, runtime, context.device) {
                synchronized(monitor) {
                    // Fails if `close` ran or the state moved while decrypting outside the lock.
                    if (closed || position != captured.first || remaining != captured.second) {
                        throw IllegalStateException("Reader unavailable")
                    }
                    if (count > 0) {
                        decrypted!!.copyInto(
                            target,
                            offset,
                            decryptedOffset,
                            decryptedOffset + count,
                        )
                        position += count
                        remaining -= count
                    }
                    count
                }
            }
        } finally {
            // Wipes the per-read chunk plaintext; the shared projection is wiped only by `close`.
            if (captured.third == null) decrypted?.fill(0)
            // Cleared in `finally` so a failed read leaves the reader usable.
            synchronized(monitor) { busy = false }
        }
    }

    override fun close() {
        // Flips `closed` only once, so a repeated `close` does nothing and the file is closed
        // outside the lock.
        val shouldCloseFile = synchronized(monitor) {
            if (closed) false else {
                closed = true
                projection?.fill(0)
                projection = null
                true
            }
        }
        if (shouldCloseFile) file?.close()
    }

    companion object {
        fun open(
            source: OfflinePackageSource,
            key: OfflinePackageCipher.KeyPort,
            context: OfflinePackageFormat.Context,
            authority: OfflineLeaseAuthority,
            permit: OfflineLeaseAuthority.Permit,
            owner: OfflineLeaseAuthority.Owner,
            runtime: Any,
            uri: String,
            position: Long = 0L,
            length: Long? = null,
        ): OfflinePackageReader {
            // `length`, when given, must be positive; a position at or past the end is checked
            // later, once the file length is known.
            require(position >= 0 && length?.let { it > 0 } ?: true) { "Invalid range" }
            // Both groups must be exactly 32 lowercase hex characters: first the package id, then
            // the file id.
            val match = Regex(
                "orna-offline://([0-9a-f]{32})/([0-9a-f]{32})",
            ).matchEntire(uri) ?: throw IllegalArgumentException("Invalid offline URI")
            val packageId = match.groupValues[1]
            val fileId = match.groupValues[2]
            // The owner and permit must name the same account, session, rendition and inventory
            // digest as `context`.
            require(
                owner.accountId == context.account &&
                    permit.binding.sessionId == context.session &&
                    permit.binding.renditionId == context.rendition &&
                    permit.binding.inventoryDigest == context.digest.hex(),
            ) { "Invalid package binding" }
            authority.withValidPermit(permit, owner, runtime, context.device) { }
            val raw = source.readMetadata(7384)
            // The metadata record is read with a 7384-byte cap and rejected below 145 bytes.
            require(raw.size in 145..7384) { "Invalid metadata record" }
            val metadata = raw.copyOf()
            val header = metadata.copyOfRange(0, 30)
            val inventoryLength = OfflinePackageFormat.decodeHeader(header, packageId)
            // The record is a 30-byte header followed by ciphertext of inventoryLength + 28 bytes,
            // 58 bytes beyond the inventory in all.
            require(metadata.size == inventoryLength + 58) { "Invalid metadata record" }
            val inventoryCipher = metadata.copyOfRange(
                30,
                metadata.size,
            )
            val inventoryBytes = OfflinePackageCipher.decrypt(
                key,
                OfflinePackageFormat.metadataAad(context, packageId, header),
                inventoryCipher,
                inventoryLength,
            )
            // The plaintext inventory is wiped whether decoding succeeds or throws.
            val inventory = try {
                OfflinePackageFormat.decodeInventory(inventoryBytes)
            } finally {
                inventoryBytes.fill(0)
            }
            require(inventory.digest().contentEquals(context.digest)) { "Invalid inventory binding" }
            // `single` throws unless exactly one entry carries the root id.
            val root = inventory.entries.single { it.fileId == inventory.rootId }
            // Only chunk 0 of the root file is decrypted and hashed.
            val rootBytes = source.openFile(root.fileId).use { rootFile ->
                decryptChunk(rootFile, root, 0L, key, context, packageId)
            }
            // Verified and built on every `open`, even for segment files, where it is wiped once
            // the entry turns out not to be a playlist.
            val projectionBytes = try {
                require(MessageDigest.getInstance("SHA-256").digest(rootBytes).contentEquals(root.sha256)) {
                    "Invalid playlist hash"
                }
                OfflineHlsProjection.rewrite(rootBytes, inventory, packageId)
            } finally {
                rootBytes.fill(0)
            }
            var file: OfflinePackageSource.File? = null
            try {
                // `singleOrNull` also yields null when the id appears twice, so duplicates report
                // "File unavailable".
                val entry = inventory.entries.singleOrNull { it.fileId == fileId }
                    ?: throw IllegalArgumentException("File unavailable")
                // A playlist's length is the rewritten projection's size, not the stored plain
                // length.
                val plaintextLength = if (entry.kind == OfflinePackageFormat.Kind.PLAYLIST) {
                    projectionBytes.size.toLong()
                } else entry.plainLength
                // Position equal to the length is allowed and gives a reader whose first `read`
                // returns -1.
                require(position <= plaintextLength) { "Position out of range" }
                if (entry.kind != OfflinePackageFormat.Kind.PLAYLIST) {
                    projectionBytes.fill(0)
                    file = source.openFile(fileId)
                    require(
                        file.length ==
                            OfflinePackageFormat.encryptedLength(entry.plainLength),
                    ) { "Invalid encrypted length" }
                }
                return authority.withValidPermit(permit, owner, runtime, context.device) {
                    OfflinePackageReader(
                        context,
                        authority,
                        permit,
                        owner,
                        runtime,
                        key,
                        packageId,
                        entry,
                        file,
                        if (entry.kind == OfflinePackageFormat.Kind.PLAYLIST) {
                            projectionBytes
                        } else null,
                        position,
                        minOf(length ?: Long.MAX_VALUE, plaintextLength - position),
                        uri,
                    )
                }
            } catch (error: Exception) {
                projectionBytes.fill(0)
                file?.close()
                throw error
            }
        }

        /**
         * Decrypts one chunk of an entry. The associated data binds it to the context, package,
         * file id, chunk index and chunk length, so a chunk moved elsewhere fails to decrypt.
         */
        private fun decryptChunk(
            file: OfflinePackageSource.File,
            entry: OfflinePackageFormat.Entry,
            index: Long,
            key: OfflinePackageCipher.KeyPort,
            context: OfflinePackageFormat.Context,
            packageId: String,
        ): ByteArray {
            // Rechecked on every call because `read` passes the file it holds.
            require(file.length == OfflinePackageFormat.encryptedLength(entry.plainLength)) {
                "Invalid encrypted length"
            }
            val plaintextChunkLength = OfflinePackageFormat.chunkLength(index, entry.plainLength)
            // Reads the chunk plaintext length plus 28 bytes from the offset `chunkOffset` gives.
            val ciphertext = file.readExact(
                OfflinePackageFormat.chunkOffset(index, entry.plainLength),
                plaintextChunkLength + 28,
            )
            return OfflinePackageCipher.decrypt(
                key,
                OfflinePackageFormat.chunkAad(
                    context,
                    packageId,
                    entry.fileId,
                    index,
                    plaintextChunkLength,
                ),
                ciphertext,
                plaintextChunkLength,
            )
        }

        /**
         * Lowercase hex with two digits per byte; for example, byte -1 becomes "ff".
         */
        private fun ByteArray.hex(): String = joinToString("") { value ->
            value.toInt().and(0xff).toString(16).padStart(2, '0')
        }
    }
}
