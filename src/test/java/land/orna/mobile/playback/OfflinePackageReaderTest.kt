/*
 * Checks OfflinePackageReader on a real package sealed by the example's savePackage into
 * Robolectric's no-backup storage: a playlist, a 10-byte init file and one 70,000-byte segment.
 * Each test instance saves a fresh package and gets a permit from an authority that reads the
 * mutable clock field, so assigning clock moves time. The tests cover the projected playlist,
 * whole reads, reads bounded by chunk, position and length, and refusals for a tampered chunk, a
 * context with another digest, and an expired permit.
 */
package land.orna.mobile.playback

import java.io.File
import java.io.RandomAccessFile
import land.orna.mobile.playback.OfflineLeaseAuthority.Clock
import land.orna.mobile.playback.OfflinePackageFormat.Kind
import land.orna.mobile.playback.example.DEVICE
import land.orna.mobile.playback.example.OWNER
import land.orna.mobile.playback.example.SavedPackage
import land.orna.mobile.playback.example.newId
import land.orna.mobile.playback.example.playlist
import land.orna.mobile.playback.example.readAll
import land.orna.mobile.playback.example.savePackage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePackageReaderTest {
    private val playlistId = newId()
    private val initId = newId()
    private val segmentId = newId()
    /**
     * A byte pattern that changes with position, so a read from the wrong offset would compare
     * unequal.
     */
    private val segment = ByteArray(70_000) { (it * 31).toByte() }
    private val playlist = playlist(initId, "6.000000" to segmentId)
    private val saved = savePackage(
        createAndroidOfflinePackageStorage(RuntimeEnvironment.getApplication()),
        newId(),
        playlistId,
        mapOf(playlistId to (Kind.PLAYLIST to playlist), initId to (Kind.INIT to ByteArray(10)), segmentId to (Kind.SEGMENT to segment)),
    )
    private var clock = Clock(1, 1_000)
    private val runtime = Any()
    /**
     * Declared before permit, because property initializers run in order and permitFor needs a
     * bound authority.
     */
    private val authority = OfflineLeaseAuthority { clock }.also { it.bind(OWNER, runtime, DEVICE) }
    private val permit = permitFor(saved.binding)

    private fun permitFor(binding: OfflineLeaseAuthority.Binding): OfflineLeaseAuthority.Permit {
        val nonce = newId()
        val request = authority.beginRequest(OWNER, runtime, binding, nonce)!!
        // The lease runs 1 to 60,000,001 µs, giving 60,000 ms counted from the clock's 1,000.
        authority.completeRequest(request, OfflineLeaseAuthority.VerifiedLease(OWNER, DEVICE, binding, nonce, nonce, 1, 60_000_001))
        return authority.authorize(binding, OWNER, runtime)!!
    }

    private fun open(fileId: String, position: Long = 0, length: Long? = null) = saved.open(authority, permit, runtime, fileId, position, length)

    @Test
    fun playlistIsServedAsItsProjectionAndSegmentsAsTheirBytes() {
        // The expected text is the stored playlist with only the init and segment ids replaced by
        // URIs.
        val projected = listOf(initId, segmentId).fold(String(playlist)) { text, id -> text.replace(id, "orna-offline://${saved.packageId}/$id") }
        assertEquals(projected, String(open(playlistId).use(::readAll)))
        assertArrayEquals(segment, open(segmentId).use(::readAll))
    }

    @Test
    fun readsStayWithinAChunkAndHonourPositionAndLength() {
        val buffer = ByteArray(100_000)
        // One read returns at most one chunk, 65,536 bytes, however large the buffer.
        assertEquals(65_536, open(segmentId).use { it.read(buffer, 0, buffer.size) })
        open(segmentId, position = 65_530, length = 10).use { reader ->
            assertEquals(6, reader.read(buffer, 0, 100))
            assertEquals(4, reader.read(buffer, 6, 100))
            assertEquals(-1, reader.read(buffer, 10, 100))
            assertArrayEquals(segment.copyOfRange(65_530, 65_540), buffer.copyOf(10))
            // A zero-length request returns 0, not -1.
            assertEquals(0, reader.read(buffer, 0, 0))
            // Closing twice, then again through use, does not throw.
            reader.close()
            reader.close()
        }
    }

    @Test
    fun tamperedChunkWrongDigestAndExpiredPermitAreRefused() {
        val stored = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "orna-offline-v1/packages/${saved.packageId}/$segmentId.enc")
        // Byte 65,600 lies in the second sealed record, which starts at 65,564, so the first chunk
        // still reads and the second is refused.
        RandomAccessFile(stored, "rw").use { it.seek(65_600); it.write(it.read() xor 1) }
        open(segmentId).use { reader ->
            reader.read(ByteArray(65_536), 0, 65_536)
            assertThrows(IllegalStateException::class.java) { reader.read(ByteArray(10), 0, 10) }
        }
        // A context with another digest gives another binding; even with a permit for that
        // binding, open is refused.
        val context = saved.context.run { OfflinePackageFormat.Context(account, device, session, rendition, ByteArray(32)) }
        val wrong = SavedPackage(saved.packageId, saved.attempt, saved.key, context)
        assertThrows(IllegalStateException::class.java) { wrong.open(authority, permitFor(wrong.binding), runtime, segmentId) }
        // At exactly the deadline, opening is refused.
        clock = Clock(1, permit.deadlineMs)
        assertThrows(IllegalStateException::class.java) { open(playlistId) }
    }
}
