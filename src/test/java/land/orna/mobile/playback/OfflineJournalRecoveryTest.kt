/*
 * Checks OfflineJournalRecovery.initialize. It takes a snapshot of the journal root, intent and
 * removed records, package directories and key aliases, returns a State, and calls Effects for any
 * cleanup. recover builds the snapshot, with a MAC-checked root unless withRoot is false, passes a
 * Recording that lists every effect call in order, and returns the state together with that list.
 * The tests fix when bootstrap is needed, the exact cleanup order for an intent with no removed
 * marker, and which inconsistent states quarantine with no effect at all.
 */
package land.orna.mobile.playback

import javax.crypto.spec.SecretKeySpec
import land.orna.mobile.playback.OfflineJournalRecovery.Area
import land.orna.mobile.playback.OfflineJournalRecovery.Directory
import land.orna.mobile.playback.OfflineJournalRecovery.Record
import land.orna.mobile.playback.OfflineJournalRecovery.State
import org.junit.Assert.assertEquals
import org.junit.Test

class OfflineJournalRecoveryTest {
    /**
     * A fixed HMAC key, so every record here encodes and verifies the same way on each run.
     */
    private val mac = OfflineJournalCodec.JcaMac(SecretKeySpec(ByteArray(32) { 7 }, "HmacSHA256"))
    private val id = "0123456789abcdef0123456789abcdef"
    private val other = "11111111111111111111111111111111"
    private val fileId = "fedcba9876543210fedcba9876543210"
    /**
     * The key alias recovery links to this package; an alias with no intent quarantines.
     */
    private val alias = "land.orna.mobile.offline.package.v1.$id"
    private val intent = Record("$id.intent", OfflineJournalCodec.encodeIntent(id, listOf(fileId), mac))
    /**
     * The removed marker is encoded from the decoded intent, so it carries the same package and
     * file list.
     */
    private val removed = Record(
        "$id.removed",
        OfflineJournalCodec.encodeRemoved(OfflineJournalCodec.decodeIntent(intent.name, intent.bytes, mac), mac),
    )

    private class Recording : OfflineJournalRecovery.Effects {
        val calls = mutableListOf<String>()
        override fun deleteKey(alias: String) { calls += "key $alias" }
        override fun deleteFile(area: Area, packageId: String, name: String) { calls += "file $area $name" }
        override fun removeDirectory(area: Area, packageId: String) { calls += "directory $area" }
        override fun writeRemoved(name: String, bytes: ByteArray) { calls += "marker $name" }
        override fun syncParents() { calls += "sync parents" }
        override fun syncJournal() { calls += "sync journal" }
    }

    private fun recover(
        records: List<Record>,
        directories: List<Directory> = emptyList(),
        aliases: List<String> = emptyList(),
        withRoot: Boolean = true,
    ): Pair<State, List<String>> {
        val effects = Recording()
        // The root is encoded with the other id, and without a root no MAC is passed either.
        val root = if (withRoot) OfflineJournalCodec.encodeRoot(other, mac) else null
        val snapshot = OfflineJournalRecovery.Snapshot(root, records, directories, aliases)
        return OfflineJournalRecovery().initialize(snapshot, if (withRoot) mac else null, effects) to effects.calls
    }

    @Test
    fun bootstrapOnlyWhenNothingExists() {
        // With no root, bootstrap is asked for only when nothing else exists; a stray key alias
        // quarantines instead.
        assertEquals(State.BOOTSTRAP_REQUIRED to emptyList<String>(), recover(emptyList(), withRoot = false))
        assertEquals(State.QUARANTINED to emptyList<String>(), recover(emptyList(), aliases = listOf(alias), withRoot = false))
        assertEquals(State.READY to emptyList<String>(), recover(emptyList()))
    }

    @Test
    fun unmarkedPackageIsCleanedKeyFilesDirectoriesThenMarked() {
        // Cleanup removes the key, then every name the intent recorded in each area whether or not
        // it exists there (staging holds only manifest.enc), then that area's directory, and syncs
        // the parents last.
        val cleanup = listOf(
            "key $alias",
            "file STAGING manifest.enc", "file STAGING $fileId.enc", "directory STAGING",
            "file PACKAGES manifest.enc", "file PACKAGES $fileId.enc", "directory PACKAGES",
            "sync parents",
        )
        val staged = listOf(Directory(Area.STAGING, id, listOf("manifest.enc")))
        // Only then is the removed marker written and the journal synced, so the marker follows a
        // finished cleanup.
        assertEquals(State.READY to cleanup + listOf("marker $id.removed", "sync journal"), recover(listOf(intent), staged, listOf(alias)))
        // Already marked: leftovers are cleaned again without a second marker; with none, nothing runs.
        assertEquals(State.READY to cleanup, recover(listOf(intent, removed), aliases = listOf(alias)))
        // Marked with nothing left over, recovery runs no effect.
        assertEquals(State.READY to emptyList<String>(), recover(listOf(intent, removed)))
    }

    @Test
    fun orphanDuplicateOrMisnamedStateQuarantinesWithoutEffects() {
        val quarantined = State.QUARANTINED to emptyList<String>()
        // A marker, a directory or an alias without an intent, an intent listed twice, or an
        // intent filed under another package's name all quarantine.
        assertEquals(quarantined, recover(listOf(removed)))
        assertEquals(quarantined, recover(emptyList(), listOf(Directory(Area.PACKAGES, id, emptyList()))))
        assertEquals(quarantined, recover(emptyList(), aliases = listOf(alias)))
        assertEquals(quarantined, recover(listOf(intent, intent)))
        assertEquals(quarantined, recover(listOf(Record("$other.intent", intent.bytes))))
    }
}
