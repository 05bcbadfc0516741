/*
 * Manages offline package storage through a journal whose records are checked with a MAC, with one
 * shared registry instance per registry id. On first acquire, the registry recovers the journal,
 * creating a journal key and root record if the journal is empty, then loads every recorded
 * intent. reserveIntent validates a package's file inventory, writes an intent record, and returns
 * a Handle. The Handle allows install steps only in order: key, staging, files, sync, rename, then
 * parent sync or source. Teardown runs deleteKey, deleteRecordedFiles and finishCleanup in order,
 * and each call re-checks the journal's copy of the intent. A platform exception inside any step
 * clears ready, after which install steps and acquire fail.
 */
package land.orna.mobile.playback

import java.security.MessageDigest
import java.security.SecureRandom

class OfflineRegistryStorage private constructor(
    private val platform: Platform,
) : OfflinePackageStorage {
    /**
     * Volatile because acquire reads this flag under the companion's lock, while initialize,
     * operation and cleanup write it without that lock.
     */
    @Volatile
    private var ready = false
    private lateinit var mac: OfflineJournalCodec.MacPort
    /**
     * Keyed by package id and filled both from the journal at startup and by reserveIntent. It
     * blocks a second reservation of the same id and caps reservations at 1024.
     */
    private val intents = mutableMapOf<String, OfflineJournalCodec.Intent>()

    @Synchronized
    override fun reserveIntent(
        packageId: String,
        names: List<String>,
    ): OfflinePackageStorage.Attempt {
        if (!ready) error("Registry unavailable")
        OfflinePackageFormat.fileName(packageId)
        // The inventory needs exactly one manifest.enc and no duplicates, so 2..129 names allow 1
        // to 128 data files. For example, ["manifest.enc"] alone fails on size.
        require(
            names.size in 2..129 &&
                names.count { it == "manifest.enc" } == 1 &&
                names.toSet().size == names.size,
        ) { "Invalid inventory" }
        val inventory =
            names.filter { it != "manifest.enc" }
                .map {
                    // Each data file name must be 32 lowercase hex characters followed by .enc.
                    // The suffix is stripped and the list sorted, so the encoded intent does not
                    // depend on the caller's order.
                    require(Regex("[0-9a-f]{32}\\.enc").matches(it)) { "Invalid inventory" }
                    it.removeSuffix(".enc")
                }.sorted()
        // This check runs before any platform call, so a rejected reservation writes nothing.
        check(packageId !in intents && intents.size < 1024) { "Identity unavailable" }
        return operation {
            platform.assertAbsent(packageId)
            val bytes = OfflineJournalCodec.encodeIntent(packageId, inventory, mac)
            platform.writeIntent(packageId, bytes)
            // The written bytes are decoded back with the same MAC, so the cached intent and its
            // digest match what is on disk. verifyOwned later compares against that digest.
            val decoded = OfflineJournalCodec.decodeIntent("$packageId.intent", bytes, mac)
            intents[packageId] = decoded
            Handle(decoded)
        }
    }

    private fun initialize() {
        // The process lock is taken before reading any journal state, so recovery sees a snapshot
        // that another process holding the lock cannot change.
        platform.acquireProcessLock()
        var snapshot = platform.snapshot()
        var mac = platform.journalMac()
        val first = OfflineJournalRecovery().initialize(snapshot, mac, platform)
        val state =
            if (first == OfflineJournalRecovery.State.BOOTSTRAP_REQUIRED) {
                // Empty journal: create its key and a root holding a random installation id.
                mac = platform.createJournalKey()
                val installation = ByteArray(16).also { SecureRandom().nextBytes(it) }
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
                platform.createRoot(OfflineJournalCodec.encodeRoot(installation, mac))
                // A fresh snapshot is needed so the second recovery pass sees the root just
                // created. Reusing the old one would still look empty.
                snapshot = platform.snapshot()
                OfflineJournalRecovery().initialize(snapshot, mac, platform)
            } else {
                first
            }
        // This also fails when recovery reports READY but journalMac returned null.
        if (state != OfflineJournalRecovery.State.READY || mac == null) error("Registry unavailable")
        this.mac = mac
        snapshot.records
            .filter { it.name.endsWith(".intent") }
            .forEach {
                val intent = OfflineJournalCodec.decodeIntent(it.name, it.bytes, this.mac)
                intents[intent.packageId] = intent
            }
        ready = true
    }

    private fun alias(packageId: String): String =
        "land.orna.mobile.offline.package.v1.$packageId"

    /**
     * Wraps install steps: refuses to start when not ready, and turns any exception into the
     * generic failure after clearing ready.
     */
    private fun <T> operation(block: () -> T): T {
        if (!ready) error("Registry unavailable")
        return try {
            block()
        } catch (_: Exception) {
            ready = false
            error("Registry unavailable")
        }
    }

    /**
     * Like operation, but without the ready check, so teardown can still run after the registry
     * has been disabled by an earlier failure.
     */
    private fun <T> cleanup(block: () -> T): T {
        return try {
            block()
        } catch (_: Exception) {
            ready = false
            error("Registry unavailable")
        }
    }

    interface Platform : OfflineJournalRecovery.Effects {
        fun acquireProcessLock()

        fun snapshot(): OfflineJournalRecovery.Snapshot

        fun journalMac(): OfflineJournalCodec.MacPort?

        fun createRoot(bytes: ByteArray)

        fun createJournalKey(): OfflineJournalCodec.MacPort

        fun assertAbsent(id: String)

        fun writeIntent(
            id: String,
            bytes: ByteArray,
        )

        fun createKey(id: String): OfflinePackageCipher.KeyPort

        fun createStaging(id: String)

        fun createFile(
            id: String,
            name: String,
        ): OfflinePackageStorage.Output

        fun syncStaging(id: String)

        fun rename(id: String)

        fun source(id: String): OfflinePackageSource
    }

    /**
     * One reservation's lifecycle. The private flags enforce the call order, and every method
     * locks the outer registry, so handles never interleave platform calls.
     */
    private inner class Handle(
        private val intent: OfflineJournalCodec.Intent,
    ) : OfflinePackageStorage.Attempt {
        private var keyAttempted = false
        private var keyDeleted = false

        override fun createFreshKey(): OfflinePackageCipher.KeyPort =
            synchronized(this@OfflineRegistryStorage) {
                if (keyAttempted || deleting) error("Check failed.")
                // The flag is set before the platform call, so even a failed key creation cannot
                // be retried on this handle.
                keyAttempted = true
                operation { platform.createKey(intent.packageId) }
            }

        private var staged = false

        override fun createStaging() {
            synchronized(this@OfflineRegistryStorage) {
                if (
                    !keyAttempted || staged ||
                    deleting
                ) {
                    error("Check failed.")
                }
                operation {
                    platform.createStaging(intent.packageId)
                    staged = true
                }
            }
        }

        override fun createFile(name: String): OfflinePackageStorage.Output =
            synchronized(this@OfflineRegistryStorage) {
                if (
                    !staged || renamed || deleting ||
                    name !in intent.names
                ) {
                    // Only names recorded in the intent can be created, and only between staging
                    // and rename.
                    error("Check failed.")
                }
                operation { platform.createFile(intent.packageId, name) }
            }

        override fun syncStaging() {
            synchronized(this@OfflineRegistryStorage) {
                if (!staged || renamed || deleting) error("Check failed.")
                operation { platform.syncStaging(intent.packageId) }
            }
        }

        private var renamed = false

        override fun renameExclusive() {
            synchronized(this@OfflineRegistryStorage) {
                if (!staged || renamed || deleting) error("Check failed.")
                operation {
                    platform.rename(intent.packageId)
                    renamed = true
                }
            }
        }

        override fun syncParent() {
            synchronized(this@OfflineRegistryStorage) {
                if (!renamed || deleting) error("Check failed.")
                operation { platform.syncParents() }
            }
        }

        override fun source(): OfflinePackageSource =
            synchronized(this@OfflineRegistryStorage) {
                if (!renamed || deleting) error("Check failed.")
                operation { platform.source(intent.packageId) }
            }

        /**
         * Once deleteKey has started, the install checks above reject every further step on this
         * handle.
         */
        private var deleting = false
        private var filesDeleted = false
        private var done = false

        override fun deleteKey() {
            synchronized(this@OfflineRegistryStorage) {
                cleanup {
                    // After finishCleanup succeeds, all three teardown calls return without doing
                    // anything.
                    if (done) return@cleanup
                    deleting = true
                    verifyOwned()
                    platform.deleteKey(alias(intent.packageId))
                    keyDeleted = true
                }
            }
        }

        override fun deleteRecordedFiles() {
            synchronized(this@OfflineRegistryStorage) {
                cleanup {
                    if (done) return@cleanup
                    // Files are removed only after the key is gone, and each teardown step first
                    // re-checks that the journal still holds this exact intent.
                    check(keyDeleted) { "Check failed." }
                    verifyOwned()
                    // For each area, every named file is deleted and then the package directory,
                    // followed by one sync of the parent directories.
                    OfflineJournalRecovery.Area.entries.forEach { area ->
                        intent.names.forEach { platform.deleteFile(area, intent.packageId, it) }
                        platform.removeDirectory(area, intent.packageId)
                    }
                    platform.syncParents()
                    filesDeleted = true
                }
            }
        }

        override fun finishCleanup() {
            synchronized(this@OfflineRegistryStorage) {
                cleanup {
                    if (done) return@cleanup
                    check(keyDeleted && filesDeleted) { "Check failed." }
                    val snapshot = verifyOwned()
                    // The removed record is written only if it is absent, so repeating
                    // finishCleanup after a failure between writing and syncing does not create a
                    // second one.
                    if (snapshot.records.none { it.name == "${intent.packageId}.removed" }) {
                        platform.writeRemoved(
                            "${intent.packageId}.removed",
                            OfflineJournalCodec.encodeRemoved(intent, mac),
                        )
                    }
                    platform.syncJournal()
                    done = true
                }
            }
        }

        /**
         * Validates the whole snapshot against the MAC and requires exactly one intent record for
         * this package. It then compares that record's digest to the held one using
         * MessageDigest.isEqual, which takes the same time wherever the bytes differ.
         */
        private fun verifyOwned(): OfflineJournalRecovery.Snapshot {
            val snapshot = platform.snapshot()
            OfflineJournalRecovery.validateSnapshot(snapshot, mac)
            val current =
                snapshot.records.singleOrNull { it.name == "${intent.packageId}.intent" }
                    ?: error("Missing owned intention")
            val digest =
                OfflineJournalCodec.decodeIntent(current.name, current.bytes, mac).digest
            if (!MessageDigest.isEqual(digest, intent.digest)) error("Changed owned intention")
            return snapshot
        }
    }

    companion object {
        /**
         * Holds one instance per registry id for the lifetime of the process, so every acquire
         * with the same id shares one intents map and one ready flag.
         */
        private val registries = mutableMapOf<String, OfflineRegistryStorage>()

        @Synchronized
        fun acquire(
            registryId: String,
            platform: Platform,
        ): OfflineRegistryStorage {
            registries[registryId]?.also {
                check(it.ready) { "Registry unavailable" }
                return it
            }
            val created = OfflineRegistryStorage(platform)
            // The instance is stored before initialize runs, so a failed initialization stays
            // cached as not ready, and later acquire calls for that id fail at the ready check.
            registries[registryId] = created
            try {
                created.initialize()
            } catch (_: Exception) {
                throw IllegalStateException("Registry unavailable")
            }
            return created
        }
    }
}
