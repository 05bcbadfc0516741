/*
 * The offline playback library's example. It does the caller's part and no more, under Robolectric
 * with the host stand-ins from stubs/, and prints each step's result: open the storage, seal and
 * save a package, take a lease, play from the package, let the lease run out, remove the package.
 * The README's example command runs it; savePackage is the caller's sealing, which the tests reuse.
 */
package land.orna.mobile.playback.example

import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Random
import java.util.UUID
import land.orna.mobile.playback.OfflineLeaseAuthority
import land.orna.mobile.playback.OfflinePackageCipher
import land.orna.mobile.playback.OfflinePackageFormat
import land.orna.mobile.playback.OfflinePackageFormat.Kind
import land.orna.mobile.playback.OfflinePackageReader
import land.orna.mobile.playback.OfflinePackageStorage
import land.orna.mobile.playback.createAndroidOfflinePackageStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/**
 * The single owner used for every call here and by the tests that import it; savePackage also
 * seals its accountId into each package's context.
 */
val OWNER = OfflineLeaseAuthority.Owner("account-1", 1)
/**
 * The device name shared by the sealed context, the authority's bind and every verified lease.
 */
const val DEVICE = "device-1"

/** What the caller keeps of a saved package: the attempt that owns it, its key and the reader's context. */
class SavedPackage(
    val packageId: String,
    val attempt: OfflinePackageStorage.Attempt,
    val key: OfflinePackageCipher.KeyPort,
    val context: OfflinePackageFormat.Context,
) {
    /**
     * Session, rendition and the inventory digest in lowercase hex, so a permit for this binding
     * covers only this exact inventory; the reader test shows that a context with another digest
     * yields a permit that cannot open the package.
     */
    val binding = OfflineLeaseAuthority.Binding(context.session, context.rendition, hex(context.digest))

    fun open(
        authority: OfflineLeaseAuthority,
        permit: OfflineLeaseAuthority.Permit,
        runtime: Any,
        fileId: String,
        position: Long = 0L,
        length: Long? = null,
    ) = OfflinePackageReader.open(
        attempt.source(), key, context, authority, permit, OWNER, runtime, "orna-offline://$packageId/$fileId", position, length,
    )
}

/** Seals the files (by file id) into one package and saves it through the storage's Attempt. */
fun savePackage(
    storage: OfflinePackageStorage,
    packageId: String,
    rootId: String,
    files: Map<String, Pair<Kind, ByteArray>>,
): SavedPackage {
    // Entries are built in file-id order because Inventory refuses an out-of-order list; each
    // records the file's kind, plaintext length and SHA-256, and rootId must be among them.
    val inventory = OfflinePackageFormat.Inventory(
        rootId,
        files.toSortedMap().map { (id, file) -> OfflinePackageFormat.Entry(id, file.first, file.second.size.toLong(), sha256(file.second)) },
    )
    val inventoryBytes = inventory.encode()
    // The header carries the package id and the encoded inventory's byte count, which decodeHeader
    // later gives back as the length the manifest must decrypt to.
    val header = OfflinePackageFormat.header(packageId, inventoryBytes.size)
    // The context goes into every AAD below, binding each record to this account, device, session,
    // rendition and inventory digest.
    val context = OfflinePackageFormat.Context(OWNER.accountId, DEVICE, "session-1", "rendition-1", inventory.digest())
    // Reserves, before anything is written, every name the package will hold: the metadata file
    // and one name per file id; the journal recovery test shows an intent's recorded names being
    // what cleanup deletes.
    val attempt = storage.reserveIntent(
        packageId,
        listOf(OfflinePackageFormat.METADATA_NAME) + files.keys.map(OfflinePackageFormat::fileName),
    )
    // A fresh key for this package only; removal later deletes it through the attempt.
    val key = attempt.createFreshKey()
    val cipher = OfflinePackageCipher(key)
    attempt.createStaging()
    // The metadata file is the plain header followed by the sealed inventory, whose AAD also
    // covers that header; it is synced before any media file is written.
    attempt.createFile(OfflinePackageFormat.METADATA_NAME).use {
        it.write(header + cipher.encrypt(OfflinePackageFormat.metadataAad(context, packageId, header), inventoryBytes))
        it.sync()
    }
    files.forEach { (fileId, file) ->
        val bytes = file.second
        val length = bytes.size.toLong()
        attempt.createFile(OfflinePackageFormat.fileName(fileId)).use { output ->
            for (index in 0 until OfflinePackageFormat.chunkCount(length)) {
                val start = (index * OfflinePackageFormat.CHUNK_BYTES).toInt()
                val chunk = bytes.copyOfRange(start, start + OfflinePackageFormat.chunkLength(index, length))
                // The AAD names the file, chunk index and size; each sealed chunk is 28 bytes
                // longer than its plaintext, and records are written back to back.
                output.write(cipher.encrypt(OfflinePackageFormat.chunkAad(context, packageId, fileId, index, chunk.size), chunk))
            }
            output.sync()
        }
    }
    // The staged files are synced before renameExclusive publishes them, and the parent is synced
    // afterwards; the files then sit under packages/<packageId>/, where the reader test finds
    // them.
    attempt.syncStaging()
    attempt.renameExclusive()
    attempt.syncParent()
    return SavedPackage(packageId, attempt, key, context)
}

/**
 * A fresh 32-character lowercase hex id, the form every package and file id takes in these tests.
 */
fun newId(): String = UUID.randomUUID().toString().replace("-", "")

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Two lowercase hex digits per byte, negative bytes included, so a 32-byte digest becomes 64
 * characters.
 */
fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

/** Reads until the reader returns -1, as a player does. */
fun readAll(reader: OfflinePackageReader): ByteArray {
    // Each read returns at most one 65,536-byte chunk even with this larger buffer, so a
    // 70,000-byte segment takes two reads before the -1.
    val buffer = ByteArray(100_000)
    var result = ByteArray(0)
    while (true) {
        val count = reader.read(buffer, 0, buffer.size)
        if (count < 0) return result
        result += buffer.copyOf(count)
    }
}

/**
 * LF line ends with a final newline, the init file as EXT-X-MAP and an EXTINF before each id; the
 * projection refuses CRLF, a byte-order mark, or an EXTINF above the 6-second target.
 */
fun playlist(initId: String, vararg segments: Pair<String, String>) =
    (listOf("#EXTM3U", "#EXT-X-VERSION:7", "#EXT-X-TARGETDURATION:6", "#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MAP:URI=\"$initId\"") +
        segments.flatMap { (duration, id) -> listOf("#EXTINF:$duration,", id) } + "#EXT-X-ENDLIST")
        .joinToString("\n", postfix = "\n").toByteArray()

@RunWith(RobolectricTestRunner::class)
class OfflinePlaybackExample {
    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        val storage = createAndroidOfflinePackageStorage(application)
        println("1. storage opened under ${application.noBackupFilesDir}/orna-offline-v1")

        // A fixed seed, so each run seals the same bytes.
        val random = Random(7)
        val init = ByteArray(1_000).also(random::nextBytes)
        val long = ByteArray(70_000).also(random::nextBytes)
        val short = ByteArray(5_000).also(random::nextBytes)
        val (playlistId, initId, longId, shortId) = List(4) { newId() }
        val files = mapOf(
            playlistId to (Kind.PLAYLIST to playlist(initId, "6.000000" to longId, "4.000000" to shortId)),
            initId to (Kind.INIT to init),
            longId to (Kind.SEGMENT to long),
            shortId to (Kind.SEGMENT to short),
        )
        val saved = savePackage(storage, newId(), playlistId, files)
        println("2. package ${saved.packageId} saved: playlist $playlistId, init $initId, segments $longId (70000 bytes, 2 chunks), $shortId")

        // Under Robolectric, elapsedRealtime follows ShadowSystemClock, so advancing the shadow
        // below moves the authority's clock; the boot id stays BOOT_ID throughout.
        val authority = OfflineLeaseAuthority { OfflineLeaseAuthority.Clock(BOOT_ID, SystemClock.elapsedRealtime()) }
        val runtime = Any()
        val bound = authority.bind(OWNER, runtime, DEVICE)
        // beginRequest returns null when it refuses, as it does for a reused nonce.
        val request = checkNotNull(authority.beginRequest(OWNER, runtime, saved.binding, "nonce-1"))
        // The lease as the caller has verified it: issued now, for ten minutes.
        val issuedUs = System.currentTimeMillis() * 1_000
        // Lease times are microseconds, so 600,000,000 is the ten minutes; permit.deadlineMs, by
        // contrast, is elapsed-clock milliseconds counted from the request's start.
        val lease = OfflineLeaseAuthority.VerifiedLease(OWNER, DEVICE, saved.binding, "nonce-1", "lease-1", issuedUs, issuedUs + 600_000_000)
        val completed = authority.completeRequest(request, lease)
        val permit = checkNotNull(authority.authorize(saved.binding, OWNER, runtime))
        // Marks this permit as the playing one, so its expiry effect applies and runs the stop
        // block.
        val selected = authority.selectPlayback(permit, OWNER, runtime)
        println("3. bound=$bound, lease completed=$completed, permit until elapsed ${permit.deadlineMs} ms, selected=$selected")

        println("4. projected playlist:\n" + String(saved.open(authority, permit, runtime, playlistId).use(::readAll)))
        val whole = saved.open(authority, permit, runtime, longId).use(::readAll)
        // 68,000 falls in the second chunk (65,536 to 69,999), so the tail is the last 2,000
        // bytes.
        val tail = saved.open(authority, permit, runtime, longId, 68_000).use(::readAll)
        println("   segment $longId: ${whole.size} bytes read, equal to the input: ${whole.contentEquals(long)}")
        println("   from 68000 (second chunk): ${tail.size} bytes read, equal: ${tail.contentEquals(long.copyOfRange(68_000, long.size))}")

        // Opened while the permit is valid; moving the clock to exactly deadlineMs is enough for
        // the next read to be refused, and the exception is printed.
        val reader = saved.open(authority, permit, runtime, shortId)
        ShadowSystemClock.advanceBy(Duration.ofMillis(permit.deadlineMs - SystemClock.elapsedRealtime()))
        println("5. at elapsed ${SystemClock.elapsedRealtime()} ms, read refused: ${runCatching { reader.read(ByteArray(10), 0, 10) }.exceptionOrNull()}")
        // The expiry queued an invalidation; applyEffect runs the stop block for the selected
        // permit and returns whether it applied.
        authority.drainEffects().forEach { effect ->
            val applied = authority.applyEffect(effect, OWNER, runtime) { println("   playback stopped, released and cleared") }
            println("   InvalidatePlayback applied: $applied")
        }
        reader.close()

        // The key goes first, then the recorded files, the same key-before-files order that
        // journal recovery follows.
        saved.attempt.deleteKey()
        saved.attempt.deleteRecordedFiles()
        saved.attempt.finishCleanup()
        val root = File(application.noBackupFilesDir, "orna-offline-v1")
        // The journal listing is sorted so the printout is the same on each run.
        println("6. package removed: packages ${File(root, "packages").list()!!.toList()}, journal ${File(root, "journal").list()!!.sorted()}")
    }

    private companion object {
        /**
         * One boot id for the whole run; the lease test shows that a changed boot id retires the
         * authority.
         */
        const val BOOT_ID = 1L
    }
}
