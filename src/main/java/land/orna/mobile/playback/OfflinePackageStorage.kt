/*
 * Storage for writing a package: `reserveIntent` returns an `Attempt` that stages files and a
 * fresh key, syncs and renames them, exposes the result as a source, and deletes keys or recorded
 * files.
 */
package land.orna.mobile.playback

interface OfflinePackageStorage {
    fun reserveIntent(packageId: String, names: List<String>): Attempt

    interface Attempt {
        fun createStaging()
        fun createFreshKey(): OfflinePackageCipher.KeyPort
        fun createFile(name: String): Output
        fun syncStaging()
        fun renameExclusive()
        fun syncParent()
        fun source(): OfflinePackageSource
        fun finishCleanup()
        fun deleteKey()
        fun deleteRecordedFiles()
    }

    interface Output : AutoCloseable {
        val length: Long
        fun write(bytes: ByteArray)
        fun sync()
        override fun close()
    }
}
