/*
 * Supplies a package's metadata record and opens its files for reads at given offsets.
 */
package land.orna.mobile.playback

interface OfflinePackageSource {
    fun readMetadata(maxBytes: Int): ByteArray
    fun openFile(fileId: String): File

    interface File : AutoCloseable {
        val length: Long
        fun readExact(offset: Long, count: Int): ByteArray
        override fun close()
    }
}
