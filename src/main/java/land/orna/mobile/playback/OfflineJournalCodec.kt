/*
 * Builds and checks three kinds of MAC-sealed binary journal records: a root that binds a scope
 * id, an intent that lists a package's file ids, and a removal record that ties a package back to
 * one exact intent. Each encoder writes an 8-byte ASCII magic, a version short of 1, and 16-byte
 * ids taken from 32 lowercase hex characters, then appends a 32-byte tag from the MacPort. Each
 * decoder checks the exact length and verifies the tag before it parses anything, then re-checks
 * the magic, version and ids. verifyRemoved needs the Intent returned by decodeIntent, because a
 * removal carries the SHA-256 of that intent's authenticated bytes.
 */
package land.orna.mobile.playback

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.SecretKey

object OfflineJournalCodec {
    fun encodeRoot(scope: String, mac: MacPort): ByteArray =
        seal(binary {
            writeBytes("ORNAROOT")
            writeShort(1)
            write(idBytes(scope))
        }, mac)

    fun decodeRoot(raw: ByteArray, mac: MacPort): String {
        // 58 bytes is an 8-byte magic, a 2-byte version, a 16-byte id and a 32-byte tag.
        require(raw.size == 58) { "Invalid journal root" }
        val input = ByteBuffer.wrap(authenticate(raw, mac))
        input.prefix("ORNAROOT")
        return input.readId()
    }

    fun encodeIntent(packageId: String, fileIds: List<String>, mac: MacPort): ByteArray {
        require(fileIds.size in 1..128) { "Invalid journal inventory" }
        val files = fileIds.toList()
        // Ids must be strictly ascending, meaning sorted with no duplicates, so an inventory has
        // only one valid encoding.
        require(files == files.sorted() && files.toSet().size == files.size) { "Invalid journal inventory" }
        return seal(binary {
            writeBytes("ORNAJNL1")
            writeShort(1)
            write(idBytes(packageId))
            writeShort(files.size)
            files.forEach { write(idBytes(it)) }
        }, mac)
    }

    fun decodeIntent(name: String, raw: ByteArray, mac: MacPort): Intent {
        // The length is 60 plus 16 per file, where 60 covers the magic, version, package id, count
        // short and tag. One file gives 76 bytes and 128 files give 2108.
        require(raw.size in 76..2108 && (raw.size - 60) % 16 == 0) { "Invalid journal intention" }
        val authenticated = raw.copyOf()
        val payload = ByteBuffer.wrap(authenticate(authenticated, mac))
        payload.prefix("ORNAJNL1")
        val packageId = payload.readId()
        // The caller's record name must match the package id inside the record, for example "<32
        // hex>.intent".
        require(name == "$packageId.intent") { "Invalid journal name" }
        val count = payload.short.toInt() and 0xffff
        // The count is read as unsigned and checked against the real length, so a count that
        // disagrees with the byte count is rejected.
        require(count in 1..128 && authenticated.size == 60 + count * 16) { "Invalid journal count" }
        val files = List(count) { payload.readId() }
        require(files == files.sorted() && files.toSet().size == count) { "Invalid journal inventory" }
        // The Intent keeps the whole record, tag included, and its digest is what a removal record
        // must carry.
        return Intent(packageId, files, authenticated)
    }

    fun encodeRemoved(intent: Intent, mac: MacPort): ByteArray =
        seal(binary {
            writeBytes("ORNADON1")
            writeShort(1)
            write(idBytes(intent.packageId))
            write(intent.digest)
        }, mac)

    fun verifyRemoved(name: String, raw: ByteArray, intent: Intent, mac: MacPort) {
        // 90 bytes is the 26-byte header, the 32-byte intent digest and the 32-byte tag.
        require(raw.size == 90) { "Invalid journal removal" }
        val input = ByteBuffer.wrap(authenticate(raw, mac))
        input.prefix("ORNADON1")
        val packageId = input.readId()
        require(name == "$packageId.removed" && packageId == intent.packageId) { "Invalid journal binding" }
        val digest = ByteArray(32).also(input::get)
        require(MessageDigest.isEqual(digest, intent.digest)) { "Invalid journal binding" }
    }

    // Every record is its body followed by a 32-byte MAC tag over that body.
    private fun seal(body: ByteArray, mac: MacPort): ByteArray = body + tag(body, mac)
    private fun authenticate(raw: ByteArray, mac: MacPort): ByteArray {
        val copy = raw.copyOf()
        val body = copy.copyOfRange(0, copy.size - 32)
        // MessageDigest.isEqual is used for the tag comparison instead of a plain contentEquals.
        require(MessageDigest.isEqual(tag(body, mac), copy.copyOfRange(copy.size - 32, copy.size))) {
            "Invalid journal authentication"
        }
        return body
    }

    private fun tag(body: ByteArray, mac: MacPort): ByteArray =
        mac.authenticate(body.copyOf()).also { require(it.size == 32) { "Invalid journal authentication" } }.copyOf()

    private fun ByteBuffer.prefix(magic: String) {
        val copy = ByteArray(8)
        get(copy)
        // This also consumes the version short after the magic.
        require(copy.contentEquals(magic.toByteArray(Charsets.US_ASCII)) && short.toInt() == 1) {
            "Invalid journal version"
        }
    }

    private fun idBytes(id: String): ByteArray {
        // Only lowercase hex is accepted, so readId's lowercase output matches the id that was
        // encoded.
        require(Regex("[0-9a-f]{32}").matches(id)) { "Invalid journal id" }
        return ByteArray(16) { id.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun ByteBuffer.readId(): String {
        val bytes = ByteArray(16)
        get(bytes)
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun binary(block: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { stream -> DataOutputStream(stream).use(block) }.toByteArray()

    interface MacPort { fun authenticate(bytes: ByteArray): ByteArray }

    class JcaMac(private val key: SecretKey) : MacPort {
        override fun authenticate(bytes: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(key)
                doFinal(bytes)
            }
    }

    class Intent(val packageId: String, fileIds: List<String>, raw: ByteArray) {
        val fileIds: List<String> = Collections.unmodifiableList(fileIds.toList())
        private val authenticated = raw.copyOf()
        /**
         * The digest is recomputed on every access from a private copy of the record.
         */
        val digest: ByteArray get() = MessageDigest.getInstance("SHA-256").digest(authenticated)
        val names: List<String> get() = listOf("manifest.enc") + fileIds.map { "$it.enc" }
    }
}
