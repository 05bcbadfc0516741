package land.orna.mobile.playback

import land.orna.mobile.playback.OfflinePackageFormat.Entry
import land.orna.mobile.playback.OfflinePackageFormat.Inventory
import land.orna.mobile.playback.OfflinePackageFormat.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OfflineHlsProjectionTest {
    private val packageId = "0123456789abcdef0123456789abcdef"
    private val root = "10000000000000000000000000000000"
    private val init = "20000000000000000000000000000000"
    private val first = "30000000000000000000000000000000"
    private val second = "40000000000000000000000000000000"
    /**
     * The entries are in id order with the root present, as Inventory requires.
     */
    private val inventory = Inventory(
        root,
        listOf(root to Kind.PLAYLIST, init to Kind.INIT, first to Kind.SEGMENT, second to Kind.SEGMENT)
            .map { (id, kind) -> Entry(id, kind, 10, ByteArray(32)) },
    )

    private fun playlist(vararg media: String) =
        (listOf("#EXTM3U", "#EXT-X-VERSION:7", "#EXT-X-TARGETDURATION:6", "#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MAP:URI=\"$init\"") +
            media + "#EXT-X-ENDLIST").joinToString("\n", postfix = "\n")

    private fun rewrite(text: String) = String(OfflineHlsProjection.rewrite(text.toByteArray(), inventory, packageId))

    @Test
    fun validPlaylistIsRewrittenToOfflineUris() {
        // Only ids change, the EXT-X-MAP URI included; the discontinuity between segments and the
        // 4.5-second duration pass through unchanged.
        val base = "orna-offline://$packageId"
        assertEquals(
            playlist("#EXTINF:6.000000,", "$base/$first", "#EXT-X-DISCONTINUITY", "#EXTINF:4.5,", "$base/$second")
                .replace("URI=\"$init\"", "URI=\"$base/$init\""),
            rewrite(playlist("#EXTINF:6.000000,", first, "#EXT-X-DISCONTINUITY", "#EXTINF:4.5,", second)),
        )
    }

    @Test
    fun projectionRefusals() {
        // Each variant breaks this valid playlist in one way: a media-sequence tag, a repeated or
        // missing segment, CRLF line ends, a byte-order mark, a discontinuity before the first
        // segment, or a duration just above the 6-second target.
        val valid = playlist("#EXTINF:6,", first, "#EXTINF:4,", second)
        listOf(
            playlist("#EXT-X-MEDIA-SEQUENCE:0", "#EXTINF:6,", first, "#EXTINF:4,", second),
            playlist("#EXTINF:6,", first, "#EXTINF:4,", first),
            playlist("#EXTINF:6,", first),
            valid.replace("\n", "\r\n"),
            "\uFEFF" + valid,
            playlist("#EXT-X-DISCONTINUITY", "#EXTINF:6,", first, "#EXTINF:4,", second),
            playlist("#EXTINF:6.000001,", first, "#EXTINF:4,", second),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { rewrite(it) } }
    }
}
