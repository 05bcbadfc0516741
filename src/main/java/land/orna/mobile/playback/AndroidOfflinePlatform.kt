/*
 * Manages offline packages on local storage and in the Android keystore. A base directory holds a
 * root directory, which contains a lock file, a root marker, a journal directory and the staging
 * and packages areas; each area holds one directory per 32-hex-digit package id.
 * acquireProcessLock must succeed first, because the mutating calls go through checkLock, which
 * needs the held FileLock. Files for a package are written into staging, synced, then moved into
 * packages by rename. Journal records and per-package AES keys are written alongside, and snapshot
 * reads all of this back. Every entry point runs inside checked, and each path is re-verified by
 * lstat or fstat before use.
 */
package land.orna.mobile.playback

import android.os.Process
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.channels.FileLock
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidOfflinePlatform(
    private val base: File,
    private val root: File,
) : OfflineRegistryStorage.Platform {
    /**
     * Compared with st_uid in owned, so every file and directory must belong to this process's
     * uid.
     */
    private val uid = Process.myUid()
    /**
     * Loaded on first use; the keystore's load(null) must run before aliases or containsAlias.
     */
    private val keys by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    // Kept open for as long as the process lock is held.
    private var lockStream: FileOutputStream? = null
    /**
     * Set only after tryLock succeeds; checkLock treats null or an invalid lock as not held.
     */
    private var processLock: FileLock? = null
    /**
     * Re-checks base and root on every access, so a root replaced by a symlink or a foreign
     * directory fails each use.
     */
    private val journal: File
        get() {
            checkDirectory(base)
            checkDirectory(root)
            return File(root, "journal")
        }

    /**
     * Only STAGING maps to "staging"; every other Area maps to "packages".
     */
    private fun directory(area: OfflineJournalRecovery.Area): File {
        checkDirectory(base)
        checkDirectory(root)
        return File(root, if (area == OfflineJournalRecovery.Area.STAGING) "staging" else "packages")
    }

    override fun acquireProcessLock() = checked {
        checkDirectory(base)
        mkdir(root)
        // O_NOFOLLOW refuses a symlinked lock file, and the owner-only read/write mode applies
        // only when the file is created here.
        val descriptor = Os.open(
            File(root, ".lock").path,
            OsConstants.O_RDWR or OsConstants.O_CREAT or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
            0b110_000_000,
        )
        try {
            regular(Os.fstat(descriptor))
            // The lock file must stay empty, so a lock file with any content fails the
            // acquisition.
            check(Os.fstat(descriptor).st_size == 0L)
        } catch (error: Exception) {
            Os.close(descriptor)
            throw error
        }
        val stream = FileOutputStream(descriptor)
        try {
            // tryLock returns null while another process holds the lock, which ends here as an
            // error.
            val lock = stream.channel.tryLock() ?: error("Registry locked")
            // The stream is kept so its descriptor, and with it the lock, stays open.
            lockStream = stream
            processLock = lock
        } catch (error: Exception) {
            stream.close()
            throw error
        }
        // Runs only after the lock is held, so only the holder validates root or creates its
        // subdirectories; any unknown name or more than five entries fails.
        list(root, 5).forEach { check(it in setOf(".lock", ".root", "journal", "staging", "packages")) }
        mkdir(journal)
        OfflineJournalRecovery.Area.entries.forEach { mkdir(directory(it)) }
        // Root is synced, then base, so the new subdirectories and the entry for root itself
        // become durable.
        syncDirectory(root)
        syncDirectory(base)
    }

    override fun snapshot(): OfflineJournalRecovery.Snapshot = checked {
        checkLock()
        checkDirectory(root)
        list(root, 5).forEach { check(it in setOf(".lock", ".root", "journal", "staging", "packages")) }
        regular(Os.lstat(File(root, ".lock").path))
        val marker = File(root, ".root")
        // A missing marker yields null; a present one must be a regular owned file of at most 58
        // bytes.
        val markerBytes = if (stat(marker) != null) readFile(marker, 42 + 16) else null
        // At most 2048 journal entries. Each name must be 32 hex digits plus .intent or .removed,
        // and each record is read with the same 2108-byte cap that writeRecord enforces.
        val records = list(journal, 2048).map {
            check(Regex("[0-9a-f]{32}\\.(intent|removed)").matches(it))
            OfflineJournalRecovery.Record(it, readFile(File(journal, it), 2108))
        }
        val directories = OfflineJournalRecovery.Area.entries.flatMap { area ->
            val areaDirectory = directory(area)
            // At most 1024 package directories per area. Each may hold up to 129 regular
            // single-link files, whose names are not checked here.
            list(areaDirectory, 1024).map { id ->
                canonicalId(id)
                val child = File(areaDirectory, id)
                checkDirectory(child)
                val files = list(child, 129).onEach { regular(Os.lstat(File(child, it).path)) }
                OfflineJournalRecovery.Directory(area, id, files)
            }
        }
        val aliases = buildList {
            keys.aliases().asSequence().forEach { alias ->
                if (alias.startsWith(PACKAGE_ALIAS)) {
                    // Checked before each add, so 1024 aliases pass and the 1025th fails.
                    check(size < 1024)
                    add(alias)
                }
            }
        }
        // Records, directories and file names arrive sorted by list; aliases keep the keystore's
        // order.
        OfflineJournalRecovery.Snapshot(markerBytes, records, directories, aliases)
    }

    /**
     * No lock is required here. A missing journal key yields null, while an entry that is not a
     * SecretKey fails.
     */
    override fun journalMac(): OfflineJournalCodec.MacPort? = checked {
        if (!keys.containsAlias(JOURNAL_ALIAS)) null else OfflineJournalCodec.JcaMac(
            keys.getKey(JOURNAL_ALIAS, null) as? SecretKey
                ?: error("Invalid key"),
        )
    }

    override fun createJournalKey(): OfflineJournalCodec.MacPort = checked {
        checkLock()
        // Fails if the key already exists, so an existing journal key is never replaced.
        check(!keys.containsAlias(JOURNAL_ALIAS))
        val generated = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        generated.init(
            KeyGenParameterSpec.Builder(JOURNAL_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setKeySize(256)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        OfflineJournalCodec.JcaMac(generated.generateKey())
    }

    override fun createRoot(bytes: ByteArray) {
        checked {
            // writeRecord needs the lock and opens with O_EXCL, so a second call fails once .root
            // exists.
            writeRecord(root, ".root", bytes)
            syncDirectory(root)
        }
    }

    /**
     * Covers every place an id can leave a trace: both journal record names, both areas and the
     * package key alias.
     */
    override fun assertAbsent(id: String) = checked {
        checkLock()
        canonicalId(id)
        checkDirectory(journal)
        check(stat(File(journal, "$id.intent")) == null && stat(File(journal, "$id.removed")) == null)
        OfflineJournalRecovery.Area.entries.forEach {
            checkDirectory(directory(it))
            check(stat(File(directory(it), id)) == null)
        }
        check(!keys.containsAlias(alias(id)))
    }

    override fun writeIntent(id: String, bytes: ByteArray) = checked {
        canonicalId(id)
        // O_EXCL allows one intent per id; the record is fsynced in writeRecord, and the journal
        // directory is synced so its entry survives.
        writeRecord(journal, "$id.intent", bytes)
        syncDirectory(journal)
    }

    override fun createKey(id: String): OfflinePackageCipher.KeyPort = checked {
        checkLock()
        check(!keys.containsAlias(alias(id)))
        val generated = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generated.init(
            KeyGenParameterSpec.Builder(
                alias(id),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        OfflinePackageCipher.JcaKey(generated.generateKey())
    }

    /**
     * Creates an owner-only directory and fails if the id already exists in staging; the staging
     * directory itself is synced only by syncParents.
     */
    override fun createStaging(id: String) = checked {
        val directory = directory(OfflineJournalRecovery.Area.STAGING)
        checkDirectory(directory)
        canonicalId(id)
        val child = File(directory, id)
        check(stat(child) == null)
        Os.mkdir(child.path, 0b111_000_000)
        checkDirectory(child)
    }

    override fun createFile(id: String, name: String): OfflinePackageStorage.Output = checked {
        val directory = packageDirectory(OfflineJournalRecovery.Area.STAGING, id)
        canonicalName(name)
        // The name must be manifest.enc or 32 hex digits plus .enc, and O_EXCL fails when the file
        // already exists.
        val descriptor = createFileDescriptor(File(directory, name))
        object : OfflinePackageStorage.Output {
            private var opened = true

            @Synchronized override fun write(bytes: ByteArray) = checked {
                // Each call accepts 1 through 65564 bytes. The descriptor is re-checked every
                // time, so a file that gains a hard link fails the next write.
                check(opened && bytes.size in 1 until 65565)
                regular(Os.fstat(descriptor))
                // Writes a copy, so the caller changing the array afterwards cannot alter what
                // reaches the file.
                writeAll(descriptor, bytes.copyOf())
            }

            override val length: Long
                @Synchronized get() = checked {
                    check(opened)
                    regular(Os.fstat(descriptor))
                    // The second fstat supplies the size returned after the first one passed the
                    // checks.
                    Os.fstat(descriptor).st_size
                }

            @Synchronized override fun sync() = checked {
                check(opened)
                Os.fsync(descriptor)
            }

            @Synchronized override fun close() = checked {
                if (opened) {
                    // The flag is cleared before closing, so later calls fail their opened check
                    // and a second close does nothing.
                    opened = false
                    Os.close(descriptor)
                }
            }
        }
    }

    override fun syncStaging(id: String) = checked {
        // Syncs this package's staging directory so its file entries are durable before rename
        // moves it.
        syncDirectory(packageDirectory(OfflineJournalRecovery.Area.STAGING, id))
    }

    override fun rename(id: String) = checked {
        checkLock()
        val source = packageDirectory(OfflineJournalRecovery.Area.STAGING, id)
        val packages = directory(OfflineJournalRecovery.Area.PACKAGES)
        checkDirectory(packages)
        val target = File(packages, id)
        check(stat(target) == null)
        // Both areas sit under root, so rename moves the whole package directory in one step; the
        // target must not already exist.
        Os.rename(source.path, target.path)
    }

    override fun syncParents() = checked {
        // After rename, syncing both areas persists the removal from staging and the new entry in
        // packages.
        OfflineJournalRecovery.Area.entries.forEach { syncDirectory(directory(it)) }
    }

    override fun source(id: String): OfflinePackageSource = checked {
        // Verifies the package exists now; each later read resolves and checks the directory
        // again.
        packageDirectory(OfflineJournalRecovery.Area.PACKAGES, id)
        object : OfflinePackageSource {
            override fun readMetadata(maxBytes: Int): ByteArray = checked {
                // Accepts 1 through 7384; readFile then fails if the manifest is larger than
                // maxBytes.
                check(maxBytes in 1 until 7385)
                readFile(File(packageDirectory(OfflineJournalRecovery.Area.PACKAGES, id), "manifest.enc"), maxBytes)
            }

            override fun openFile(fileId: String): OfflinePackageSource.File = checked {
                canonicalId(fileId)
                val descriptor = readDescriptor(File(packageDirectory(OfflineJournalRecovery.Area.PACKAGES, id), "$fileId.enc"))
                object : OfflinePackageSource.File {
                    private var opened = true

                    override val length: Long
                        @Synchronized get() = checked {
                            check(opened)
                            regular(Os.fstat(descriptor))
                            Os.fstat(descriptor).st_size
                        }

                    @Synchronized override fun readExact(offset: Long, count: Int): ByteArray = checked {
                        // Reads 0 through 65564 bytes from an open, non-negative offset.
                        check(opened && offset >= 0 && count >= 0 && count < 65565)
                        val stat = Os.fstat(descriptor)
                        regular(stat)
                        // Written as offset <= size - count so the check cannot overflow; with
                        // size 100 and count 10, offset 90 passes and 91 fails.
                        check(count <= stat.st_size && offset <= stat.st_size - count)
                        preadAll(descriptor, offset, count)
                    }

                    @Synchronized override fun close() = checked {
                        if (opened) {
                            opened = false
                            Os.close(descriptor)
                        }
                    }
                }
            }
        }
    }

    override fun deleteKey(alias: String) = checked {
        checkLock()
        // Only the package alias form is accepted, so the journal key can never be deleted here.
        check(Regex("land\\.orna\\.mobile\\.offline\\.package\\.v1\\.[0-9a-f]{32}").matches(alias))
        // An absent alias is a successful no-op; the final check confirms the entry is gone.
        if (keys.containsAlias(alias)) keys.deleteEntry(alias)
        check(!keys.containsAlias(alias))
    }

    /**
     * A missing package directory or file is not an error, so repeating a deletion succeeds.
     */
    override fun deleteFile(area: OfflineJournalRecovery.Area, packageId: String, name: String) = checked {
        canonicalId(packageId)
        canonicalName(name)
        val parent = directory(area)
        checkDirectory(parent)
        val child = File(parent, packageId)
        if (stat(child) != null) {
            checkDirectory(child)
            val target = File(child, name)
            stat(target)?.also { regular(it); Os.remove(target.path) }
        }
    }

    override fun removeDirectory(area: OfflineJournalRecovery.Area, packageId: String) = checked {
        canonicalId(packageId)
        val parent = directory(area)
        checkDirectory(parent)
        val child = File(parent, packageId)
        if (stat(child) != null) {
            checkDirectory(child)
            // Only an empty directory is removed, so files must be deleted first with deleteFile.
            check(list(child, 129).isEmpty())
            Os.remove(child.path)
        }
    }

    /**
     * The caller passes the full record name. writeRecord fails if it exists, and the journal is
     * synced only through syncJournal.
     */
    override fun writeRemoved(name: String, bytes: ByteArray) = checked {
        check(Regex("[0-9a-f]{32}\\.removed").matches(name))
        writeRecord(journal, name, bytes)
    }

    override fun syncJournal() = checked { syncDirectory(journal) }

    private fun checkLock() {
        val active = processLock
        check(active != null && active.isValid) { "Registry lock unavailable" }
        checkDirectory(base)
        checkDirectory(root)
    }

    private fun canonicalId(id: String) {
        check(Regex("[0-9a-f]{32}").matches(id))
    }

    private fun canonicalName(name: String) {
        check(name == "manifest.enc" || Regex("[0-9a-f]{32}\\.enc").matches(name))
    }

    private fun alias(id: String): String {
        canonicalId(id)
        return "$PACKAGE_ALIAS$id"
    }

    /**
     * lstat does not follow symlinks, and only ENOENT becomes null; any other errno is rethrown.
     */
    private fun stat(file: File): StructStat? = try {
        Os.lstat(file.path)
    } catch (error: ErrnoException) {
        if (error.errno == OsConstants.ENOENT) null else throw error
    }

    // Requires ownership by this app and no group or other permission bits.
    private fun owned(stat: StructStat) {
        check(stat.st_uid == uid && stat.st_mode and 0b111_111 == 0)
    }

    private fun regular(stat: StructStat) {
        owned(stat)
        // A link count of exactly one rejects files that are hard-linked from elsewhere.
        check(OsConstants.S_ISREG(stat.st_mode) && stat.st_nlink == 1L && stat.st_size >= 0L)
    }

    private fun checkDirectory(file: File) {
        // lstat makes a symlink to a directory fail the S_ISDIR check.
        val stat = Os.lstat(file.path)
        owned(stat)
        check(OsConstants.S_ISDIR(stat.st_mode))
    }

    private fun mkdir(file: File) {
        // An existing entry is kept but must still pass checkDirectory.
        if (stat(file) == null) Os.mkdir(file.path, 0b111_000_000)
        checkDirectory(file)
    }

    /**
     * Checks the id, root, area and package directory in order and returns the package directory.
     */
    private fun packageDirectory(area: OfflineJournalRecovery.Area, id: String): File {
        canonicalId(id)
        checkDirectory(root)
        val areaDirectory = directory(area)
        checkDirectory(areaDirectory)
        return File(areaDirectory, id).also(::checkDirectory)
    }

    private fun list(file: File, maximum: Int): List<String> {
        checkDirectory(file)
        // The count is checked before sorting, and sorting gives callers a stable order.
        return (file.list() ?: error("Directory unavailable")).also { check(it.size <= maximum) }.toList().sorted()
    }

    private fun createFileDescriptor(file: File): FileDescriptor {
        checkDirectory(file.parentFile)
        @Suppress("AndroidLintWrongConstant")
        val descriptor = Os.open(
            file.path,
            OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
            0b110_000_000,
        )
        try {
            regular(Os.fstat(descriptor))
            return descriptor
        } catch (error: Exception) {
            Os.close(descriptor)
            throw error
        }
    }

    private fun readDescriptor(file: File): FileDescriptor {
        checkDirectory(file.parentFile)
        @Suppress("AndroidLintWrongConstant")
        val descriptor = Os.open(
            file.path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
            0,
        )
        try {
            regular(Os.fstat(descriptor))
            return descriptor
        } catch (error: Exception) {
            Os.close(descriptor)
            throw error
        }
    }

    private fun readFile(file: File, limit: Int): ByteArray {
        val descriptor = readDescriptor(file)
        try {
            val size = Os.fstat(descriptor).st_size
            // Fails before allocating when the size exceeds limit; because limit is an Int, toInt
            // cannot truncate.
            check(size >= 0L && size <= limit)
            val bytes = preadAll(descriptor, 0L, size.toInt())
            // The file must not have changed size while it was read.
            check(Os.fstat(descriptor).st_size == size)
            return bytes
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * Reads at offset + done, so with offset 100 and count 10, a first read of 4 bytes continues
     * at position 104. End of file fails rather than returning short data.
     */
    private fun preadAll(descriptor: FileDescriptor, offset: Long, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var done = 0
        while (done < count) {
            val read = Os.pread(descriptor, bytes, done, count - done, done + offset)
            check(read > 0)
            done += read
        }
        return bytes
    }

    private fun writeAll(descriptor: FileDescriptor, bytes: ByteArray) {
        var done = 0
        while (done < bytes.size) {
            // A zero or negative count fails instead of looping forever.
            val written = Os.write(descriptor, bytes, done, bytes.size - done)
            check(written > 0)
            done += written
        }
    }

    private fun writeRecord(parent: File, name: String, bytes: ByteArray) {
        checkLock()
        // Records are 1 through 2108 bytes, the cap snapshot reads back.
        check(bytes.size in 1..2108)
        val stable = bytes.copyOf()
        val descriptor = createFileDescriptor(File(parent, name))
        try {
            writeAll(descriptor, stable)
            // Confirms the file holds exactly the written bytes before fsync; callers sync the
            // parent directory.
            check(Os.fstat(descriptor).st_size == stable.size.toLong())
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private fun syncDirectory(file: File) {
        checkDirectory(file)
        @Suppress("AndroidLintWrongConstant")
        val descriptor = Os.open(
            file.path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
            0,
        )
        try {
            // Re-checks the opened descriptor itself, since the entry checked by path could have
            // been swapped before open.
            val stat = Os.fstat(descriptor)
            owned(stat)
            check(OsConstants.S_ISDIR(stat.st_mode))
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * Every failure, including check failures and ErrnoException, becomes the same
     * IllegalStateException, so callers cannot tell causes apart.
     */
    private fun <T> checked(block: () -> T): T =
        try {
            block()
        } catch (error: Exception) {
            throw IllegalStateException("Offline storage unavailable")
        }

    private companion object {
        const val JOURNAL_ALIAS = "land.orna.mobile.offline.journal.v1"
        /**
         * Ends with a dot, so alias(id) appends the 32-hex id directly and deleteKey's pattern
         * matches it.
         */
        const val PACKAGE_ALIAS = "land.orna.mobile.offline.package.v1."
    }
}
