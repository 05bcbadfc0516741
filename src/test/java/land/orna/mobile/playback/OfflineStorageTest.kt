/*
 * Exercises the offline package storage under Robolectric, against a real directory under the
 * app's no-backup files and the AndroidKeyStore provider. The storage is opened through
 * createAndroidOfflinePackageStorage, which also runs journal recovery. A package is saved through
 * one attempt object whose steps must run in order: reserve the intent, make the key, stage, write
 * and sync the files, sync staging, rename exclusively, then sync the parent. Removal and recovery
 * are checked by the key aliases and the journal entries they leave behind. Altered or unknown
 * journal contents must make the storage refuse to open.
 */
package land.orna.mobile.playback

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineStorageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val root get() = File(app.noBackupFilesDir, "orna-offline-v1")
    /**
     * Loading with null opens the provider, and the alias list shows which keys the storage has
     * made so far.
     */
    private val aliases get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList()
    private val id = "0123456789abcdef0123456789abcdef"
    private val fileId = "fedcba9876543210fedcba9876543210"
    private val names = listOf("manifest.enc", "$fileId.enc")

    /**
     * The !! fails the test if the directory is missing, instead of comparing it as empty.
     */
    private fun list(path: String) = File(root, path).list()!!.sorted()

    /** Reserves, keys and stages a package whose files hold their own names. */
    private fun stage(storage: OfflinePackageStorage) = storage.reserveIntent(id, names).apply {
        createFreshKey()
        createStaging()
        // Each file is synced after it is written, and staging is synced last; because each file
        // holds its own name, the read-back in the save test can tell which file it got.
        names.forEach { name -> createFile(name).use { it.write(name.toByteArray()); it.sync() } }
        syncStaging()
    }

    @Test
    fun openLaysOutTheRootAndJournalKeyOnceAndReturnsTheSameStorage() {
        val storage = createAndroidOfflinePackageStorage(app)
        assertEquals(listOf(".lock", ".root", "journal", "packages", "staging"), root.list()!!.sorted())
        assertEquals(listOf("land.orna.mobile.offline.journal.v1"), aliases)
        // A second open returns the cached instance, so every later call in a test works on the
        // same storage state.
        assertSame(storage, createAndroidOfflinePackageStorage(app))
    }

    @Test
    fun saveGoesThroughStagingInOrderAndReadsBackThroughSource() {
        val storage = createAndroidOfflinePackageStorage(app)
        val early = storage.reserveIntent("00000000000000000000000000000000", names)
        // createStaging is refused before createFreshKey has run on the attempt.
        assertThrows(IllegalStateException::class.java) { early.createStaging() }
        val attempt = stage(storage)
        // After syncStaging, this attempt refuses another file, a name the reservation does not
        // list, and also refuses source() while the package is still in staging.
        assertThrows(IllegalStateException::class.java) { attempt.createFile("00000000000000000000000000000000.enc") }
        assertThrows(IllegalStateException::class.java) { attempt.source() }
        attempt.renameExclusive()
        attempt.syncParent()
        // The rename moves the package directory, named by its id, from staging into packages.
        assertEquals(listOf(id), list("packages"))
        assertEquals(emptyList<String>(), list("staging"))
        val source = attempt.source()
        // The 100-byte limit is more than the 12 bytes that stage wrote into the manifest.
        assertEquals("manifest.enc", String(source.readMetadata(100)))
        assertEquals("$fileId.enc", source.openFile(fileId).use { String(it.readExact(0, it.length.toInt())) })
        // Reserving an id that already has a package is refused.
        assertThrows(IllegalStateException::class.java) { storage.reserveIntent(id, names) }
    }

    @Test
    fun removeDeletesKeyAndFilesThenRecordsTheRemovalOnce() {
        val attempt = stage(createAndroidOfflinePackageStorage(app))
        attempt.renameExclusive()
        // The key goes first, then the files, and finishCleanup adds a .removed record beside the
        // .intent one.
        attempt.deleteKey()
        attempt.deleteRecordedFiles()
        attempt.finishCleanup()
        assertFalse("land.orna.mobile.offline.package.v1.$id" in aliases)
        assertEquals(emptyList<String>(), list("packages") + list("staging"))
        assertEquals(listOf("$id.intent", "$id.removed"), list("journal"))
        // A second run of the last two steps throws nothing and adds no second record.
        attempt.deleteRecordedFiles()
        attempt.finishCleanup()
        assertEquals(listOf("$id.intent", "$id.removed"), list("journal"))
    }

    @Test
    fun recoveryCleansWhatAnEarlierRunLeftAndQuarantinesAnAlteredJournal() {
        val storage = createAndroidOfflinePackageStorage(app)
        val attempt = stage(storage)
        // The recovery that acquiring the storage runs, here on the same platform as a restart would.
        val platform = OfflineRegistryStorage::class.java.getDeclaredField("platform")
            .apply { isAccessible = true }.get(storage) as OfflineRegistryStorage.Platform
        fun recover() = OfflineJournalRecovery().initialize(platform.snapshot(), platform.journalMac(), platform)

        // Recovery finds the attempt staged but never renamed, removes its key and staging, and
        // records it as removed, which leaves only the journal key.
        assertEquals(OfflineJournalRecovery.State.READY, recover())
        assertEquals(listOf("land.orna.mobile.offline.journal.v1"), aliases)
        assertEquals(emptyList<String>(), list("staging"))
        assertEquals(listOf("$id.intent", "$id.removed"), list("journal"))

        // Changing the single byte at offset 20 of the intent record is enough for recovery to
        // report QUARANTINED; after that the old attempt and a fresh open both throw.
        File(root, "journal/$id.intent").apply { writeBytes(readBytes().also { it[20] = (it[20] + 1).toByte() }) }
        assertEquals(OfflineJournalRecovery.State.QUARANTINED, recover())
        assertThrows(IllegalStateException::class.java) { attempt.deleteKey() }
        assertThrows(IllegalStateException::class.java) { createAndroidOfflinePackageStorage(app) }
    }

    @Test
    fun unknownJournalFileMakesTheStorageUnavailable() {
        // Root and journal get owner-only rwx------ permissions, and then the journal gains a file
        // that is not an id record.
        val ownerOnly = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))
        val journal = Files.createDirectories(File(root, "journal").toPath(), ownerOnly)
        Files.setPosixFilePermissions(root.toPath(), PosixFilePermissions.fromString("rwx------"))
        Files.createFile(journal.resolve("notes.txt"), ownerOnly)
        val error = assertThrows(IllegalStateException::class.java) { createAndroidOfflinePackageStorage(app) }
        assertEquals("Offline storage unavailable", error.message)
    }
}
