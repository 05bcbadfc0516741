/*
 * Checks the sealed package format and OfflinePackageCipher. The inventory is encoded, sealed
 * behind its header with metadataAad and opened again. A segment is cut into chunks, each sealed
 * with its own chunkAad. The tests then cover the inventory and header rules that throw
 * IllegalArgumentException, the chunk-size arithmetic, and the cipher's refusal of a wrong AAD, a
 * wrong length, or a repeated IV. One fixed 256-bit AES key seals everything, so records can be
 * opened again with the same key.
 */
package land.orna.mobile.playback

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import land.orna.mobile.playback.OfflinePackageFormat.Entry
import land.orna.mobile.playback.OfflinePackageFormat.Inventory
import land.orna.mobile.playback.OfflinePackageFormat.Kind
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class OfflinePackageFormatTest {
    private val packageId = "0123456789abcdef0123456789abcdef"
    private val playlistId = "10000000000000000000000000000000"
    private val segmentId = "20000000000000000000000000000000"
    private val key = OfflinePackageCipher.JcaKey(SecretKeySpec(ByteArray(32) { 1 }, "AES"))

    /**
     * Each digest is filled with the low byte of the length.
     */
    private fun entry(id: String, kind: Kind, length: Long = 100) = Entry(id, kind, length, ByteArray(32) { length.toByte() })
    /**
     * A segment one byte longer than a chunk, so it needs two chunks, the second holding one byte.
     */
    private val inventory = Inventory(playlistId, listOf(entry(playlistId, Kind.PLAYLIST), entry(segmentId, Kind.SEGMENT, 65_537)))
    private val context = OfflinePackageFormat.Context("account", "device", "session", "rendition", inventory.digest())

    @Test
    fun sealedManifestAndChunksOpenWithTheirAads() {
        val cipher = OfflinePackageCipher(key)
        val inventoryBytes = inventory.encode()
        val header = OfflinePackageFormat.header(packageId, inventoryBytes.size)
        val metadataAad = OfflinePackageFormat.metadataAad(context, packageId, header)
        val manifest = cipher.encrypt(metadataAad, inventoryBytes)
        // decodeHeader checks the package id and gives back the inventory length, which decrypt
        // requires the plaintext to have.
        val opened = OfflinePackageCipher.decrypt(key, metadataAad, manifest, OfflinePackageFormat.decodeHeader(header, packageId))
        assertArrayEquals(inventory.digest(), OfflinePackageFormat.decodeInventory(opened).digest())

        val segment = ByteArray(65_537) { it.toByte() }
        val records = (0 until OfflinePackageFormat.chunkCount(65_537)).map { index ->
            val start = (index * OfflinePackageFormat.CHUNK_BYTES).toInt()
            val chunk = segment.copyOfRange(start, start + OfflinePackageFormat.chunkLength(index, 65_537))
            val aad = OfflinePackageFormat.chunkAad(context, packageId, segmentId, index, chunk.size)
            cipher.encrypt(aad, chunk).also { assertArrayEquals(chunk, OfflinePackageCipher.decrypt(key, aad, it, chunk.size)) }
        }
        // 65,537 bytes split into 65,536 and 1; each sealed chunk is 28 bytes longer, and the sum,
        // 65,593, equals encryptedLength.
        assertEquals(listOf(65_564, 29), records.map { it.size })
        assertEquals(OfflinePackageFormat.encryptedLength(65_537), records.sumOf { it.size }.toLong())
    }

    @Test
    fun formatRules() {
        // Decoding then re-encoding gives identical bytes.
        assertArrayEquals(inventory.encode(), OfflinePackageFormat.decodeInventory(inventory.encode()).encode())
        val refused = listOf(
            { Inventory(playlistId, listOf(entry(segmentId, Kind.SEGMENT), entry(playlistId, Kind.PLAYLIST))) },
            { Inventory(playlistId, listOf(entry(playlistId, Kind.PLAYLIST), entry(playlistId, Kind.SEGMENT))) },
            { Inventory(playlistId, listOf(entry(playlistId, Kind.PLAYLIST), entry(segmentId, Kind.PLAYLIST))) },
            { Inventory(playlistId, listOf(entry(segmentId, Kind.SEGMENT))) },
            { OfflinePackageFormat.decodeInventory(inventory.encode().also { it[30 + 57 + 16] = 9 }) },
            { OfflinePackageFormat.decodeInventory(inventory.encode() + 0) },
            { OfflinePackageFormat.decodeHeader(OfflinePackageFormat.header(packageId, 144), segmentId) },
        )
        refused.forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        val header = OfflinePackageFormat.header(packageId, 144)
        // The metadata and chunk AADs differ even for the same context, package and length, so a
        // manifest record cannot be opened as chunk 0.
        assertFalse(
            OfflinePackageFormat.metadataAad(context, packageId, header)
                .contentEquals(OfflinePackageFormat.chunkAad(context, packageId, segmentId, 0, 144)),
        )
        // 65,536 bytes fit in one chunk sealed to 65,564 bytes; at 65,537 the second chunk starts
        // at sealed offset 65,564 and holds 1 byte.
        assertEquals(listOf(1L, 65_564L), listOf(OfflinePackageFormat.chunkCount(65_536), OfflinePackageFormat.encryptedLength(65_536)))
        assertEquals(listOf(2L, 65_564L), listOf(OfflinePackageFormat.chunkCount(65_537), OfflinePackageFormat.chunkOffset(1, 65_537)))
        assertEquals(1, OfflinePackageFormat.chunkLength(1, 65_537))
    }

    @Test
    fun cipherRecordOpensOnlyWithItsAadAndLengthAndRepeatedIvAbandonsTheCipher() {
        val record = OfflinePackageCipher(key).encrypt(byteArrayOf(1), ByteArray(100))
        // A wrong AAD fails authentication with IllegalStateException; a wrong expected length
        // fails first with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { OfflinePackageCipher.decrypt(key, byteArrayOf(2), record, 100) }
        assertThrows(IllegalArgumentException::class.java) { OfflinePackageCipher.decrypt(key, byteArrayOf(1), record, 99) }

        var fixedIv: ByteArray? = ByteArray(12)
        // Delegates everything to key except beginEncryption, which reuses one IV while fixedIv is
        // set and falls back to key's own encryption once it is null.
        val repeating = object : OfflinePackageCipher.KeyPort by key {
            override fun beginEncryption() = fixedIv?.let { iv ->
                object : OfflinePackageCipher.Encryption {
                    override val iv = iv
                    override fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray =
                        Cipher.getInstance("AES/GCM/NoPadding").run {
                            init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(32) { 1 }, "AES"), GCMParameterSpec(128, iv))
                            updateAAD(aad)
                            doFinal(plaintext)
                        }
                }
            } ?: key.beginEncryption()
        }
        val cipher = OfflinePackageCipher(repeating)
        cipher.encrypt(byteArrayOf(1), ByteArray(10))
        // The second record under the same IV is refused.
        assertThrows(IllegalStateException::class.java) { cipher.encrypt(byteArrayOf(1), ByteArray(10)) }
        fixedIv = null
        // Even with fresh IVs again, this cipher keeps refusing.
        assertThrows(IllegalStateException::class.java) { cipher.encrypt(byteArrayOf(1), ByteArray(10)) }
    }
}
