/*
 * Recovers an offline package journal once per instance, moving the state from NEW through
 * RECOVERING to BOOTSTRAP_REQUIRED, READY or QUARANTINED. initialize checks the root against the
 * MAC port and validates the whole graph of intent records, removal records, package directories
 * and key aliases. It then replays cleanup through Effects for each unfinished package. Snapshot
 * copies and bounds every input when it is built, so later checks see fixed data. validateSnapshot
 * runs the same checks with no side effects.
 */
package land.orna.mobile.playback

import java.util.Collections
import kotlin.jvm.Volatile

class OfflineJournalRecovery {
    @Volatile
    var state = State.NEW
        private set

    fun initialize(
        snapshot: Snapshot,
        mac: OfflineJournalCodec.MacPort?,
        effects: Effects,
    ): State {
        // The check and the move to RECOVERING happen under one lock, so only one caller gets past
        // NEW. A second call throws here, before the try, and leaves the state unchanged.
        synchronized(this) {
            check(state == State.NEW) { "Registry already initialized" }
            state = State.RECOVERING
        }
        return try {
            check(snapshot.layoutSafe) { "Unsafe registry layout" }
            val root = snapshot.root
            // A store with no root, no MAC port and nothing on disk counts as a fresh install. Any
            // other mix must supply both root and MAC, or it is quarantined.
            if (root == null && mac == null &&
                snapshot.records.isEmpty() &&
                snapshot.directories.isEmpty() &&
                snapshot.aliases.isEmpty()
            ) {
                State.BOOTSTRAP_REQUIRED.also { state = it }
            } else {
                check(root != null && mac != null) { "Missing journal authority" }
                OfflineJournalCodec.decodeRoot(root, mac)
                // For each package, the steps run in this order: delete the key, delete files and
                // directories in both areas, sync the parents, then write and sync the .removed
                // marker. If the run stops before the marker is written, the intent still has no
                // removal record, so validateGraph returns it as work again on the next run.
                for (work in validateGraph(snapshot, mac)) {
                    val intent = work.intent
                    effects.deleteKey(alias(intent.packageId))
                    Area.entries.forEach { area ->
                        intent.names.forEach { effects.deleteFile(area, intent.packageId, it) }
                        effects.removeDirectory(area, intent.packageId)
                    }
                    effects.syncParents()
                    // A package that already has a verified removal record only gets its leftovers
                    // deleted. A second marker is not written.
                    if (!work.removed) {
                        effects.writeRemoved(
                            intent.packageId + ".removed",
                            OfflineJournalCodec.encodeRemoved(intent, mac),
                        )
                        effects.syncJournal()
                    }
                }
                State.READY.also { state = it }
            }
        } catch (_: Exception) {
            State.QUARANTINED.also { state = it }
        }
    }

    interface Effects {
        fun deleteKey(alias: String)
        fun deleteFile(area: Area, packageId: String, name: String)
        fun removeDirectory(area: Area, packageId: String)
        fun writeRemoved(name: String, bytes: ByteArray)
        fun syncParents()
        fun syncJournal()
    }

    enum class Area { STAGING, PACKAGES }

    enum class State { NEW, RECOVERING, BOOTSTRAP_REQUIRED, READY, QUARANTINED }

    /**
     * Bytes are copied on the way in and on every read, so changes the caller makes to an array
     * never reach the stored record.
     */
    class Record(val name: String, bytes: ByteArray) {
        private val raw = bytes.also {
            require(it.size <= 2108 && name.length <= 64) { "Invalid journal bounds" }
        }.copyOf()
        val bytes: ByteArray get() = raw.copyOf()
    }

    class Directory(
        val area: Area,
        val packageId: String,
        names: List<String>,
        val safe: Boolean = true,
    ) {
        val names =
            names.also {
                require(it.size <= 129 &&
                    it.all { name -> name.length <= 64 }) { "Invalid directory bounds" }
            }.toList().let(Collections::unmodifiableList)
    }

    /**
     * Each Record and Directory is rebuilt through its own constructor, so its bounds are checked
     * again and no caller-owned list or array is kept.
     */
    class Snapshot(
        root: ByteArray?,
        records: List<Record>,
        directories: List<Directory> = emptyList(),
        aliases: List<String> = emptyList(),
        val layoutSafe: Boolean = true,
    ) {
        private val rootCopy =
            root?.also { require(it.size <= 58) { "Invalid root bounds" } }?.copyOf()
        val root: ByteArray? get() = rootCopy?.copyOf()
        val records = records
            .also { require(it.size <= 2048) { "Journal capacity exceeded" } }
            .map { Record(it.name, it.bytes) }
            .let(Collections::unmodifiableList)
        val directories = directories
            .also { require(it.size <= 2048) { "Directory capacity exceeded" } }
            .map { Directory(it.area, it.packageId, it.names, it.safe) }
            .let(Collections::unmodifiableList)
        val aliases = aliases
            .also {
                require(it.size <= 1024 &&
                    it.all { alias -> alias.length <= 128 }) { "Alias capacity exceeded" }
            }
            .toList()
            .let(Collections::unmodifiableList)
    }

    private data class Work(val intent: OfflineJournalCodec.Intent, val removed: Boolean)

    companion object {
        /**
         * Uses a throwaway instance because validateGraph is a private member. This leaves the
         * state of every other instance untouched.
         */
        fun validateSnapshot(snapshot: Snapshot, mac: OfflineJournalCodec.MacPort) {
            check(snapshot.layoutSafe) { "Unsafe registry layout" }
            OfflineJournalCodec.decodeRoot(
                checkNotNull(snapshot.root) { "Missing journal root" },
                mac,
            )
            OfflineJournalRecovery().validateGraph(snapshot, mac)
        }
    }

    private fun validateGraph(
        snapshot: Snapshot,
        mac: OfflineJournalCodec.MacPort,
    ): List<Work> {
        val names = snapshot.records.map(Record::name)
        check(names.toSet().size == names.size) { "Duplicate journal record" }
        val intents = linkedMapOf<String, OfflineJournalCodec.Intent>()
        val removedRecords = mutableListOf<Record>()
        for (record in snapshot.records) {
            when {
                // Names must be exactly 32 lowercase hex characters plus a suffix. Any other name
                // fails the whole snapshot.
                Regex("[0-9a-f]{32}\\.intent").matches(record.name) -> {
                    val intent = OfflineJournalCodec.decodeIntent(record.name, record.bytes, mac)
                    check(intents.put(intent.packageId, intent) == null) { "Duplicate journal identity" }
                }
                Regex("[0-9a-f]{32}\\.removed").matches(record.name) -> removedRecords += record
                else -> error("Unknown journal record")
            }
        }
        check(intents.size <= 1024) { "Journal capacity exceeded" }
        val removedSet = mutableSetOf<String>()
        for (record in removedRecords) {
            // The removal record's name minus its suffix must match a decoded intent. Its bytes
            // are then verified against that intent.
            val packageId = record.name.removeSuffix(".removed")
            val intent = checkNotNull(intents[packageId]) { "Orphan removal" }
            OfflineJournalCodec.verifyRemoved(record.name, record.bytes, intent, mac)
            check(removedSet.add(packageId)) { "Duplicate journal removal" }
        }
        val directorySet = mutableSetOf<Pair<Area, String>>()
        val leftoverPackages = mutableSetOf<String>()
        for (directory in snapshot.directories) {
            // Each (area, packageId) pair may appear once. Its children must be distinct and must
            // all be named in the intent.
            check(directory.safe && directorySet.add(directory.area to directory.packageId)) {
                "Unsafe registry directory"
            }
            val intent = checkNotNull(intents[directory.packageId]) { "Orphan directory" }
            check(directory.names.toSet().size == directory.names.size &&
                directory.names.all(intent.names::contains)) { "Unexpected package child" }
            leftoverPackages += directory.packageId
        }
        check(snapshot.aliases.toSet().size == snapshot.aliases.size) { "Duplicate alias" }
        // Maps each alias string back to its packageId, so an alias stored in the key store can be
        // traced to its intent.
        val intentAliases = intents.keys.associateBy(::alias)
        for (alias in snapshot.aliases) {
            val packageId = checkNotNull(intentAliases[alias]) { "Orphan alias" }
            leftoverPackages += packageId
        }
        // Packages already marked removed with nothing left on disk or in the key store need no work.
        return intents.values.sortedBy(OfflineJournalCodec.Intent::packageId).filterNot {
            it.packageId in removedSet && it.packageId !in leftoverPackages
        }.map { Work(it, it.packageId in removedSet) }
    }

    /**
     * The same prefix is used both for deleting keys and for matching stored aliases, so the two
     * must stay identical.
     */
    private fun alias(packageId: String) =
        "land.orna.mobile.offline.package.v1." + packageId
}
