package land.orna.mobile.playback

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/** Validates a complete HLS playlist and rewrites its media references to private app-scheme URIs. */
object OfflineHlsProjection {
  @Throws(CharacterCodingException::class)
  fun rewrite(input: ByteArray, inventory: OfflinePackageFormat.Inventory, packageId: String): ByteArray {
    require(input.size in 1..65536) { "Invalid playlist" }
    OfflinePackageFormat.fileName(packageId)
    val text = Charsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(input.copyOf()))
      .toString()
    // With CR, NUL and a leading BOM excluded, splitting on LF alone gives the exact lines.
    require('\r' !in text && '\u0000' !in text && !text.startsWith('\uFEFF')) { "Invalid playlist" }
    // Only one trailing newline is dropped, so a blank line or a second final newline leaves an
    // empty line that the next check rejects.
    val lines = text.removeSuffix("\n").split('\n')
    // The shortest passing playlist has 8 lines: #EXTM3U, VERSION, PLAYLIST-TYPE, TARGETDURATION,
    // MAP, one EXTINF, its segment id and #EXT-X-ENDLIST.
    require(
      lines.size in 8..4096 && lines.none(String::isEmpty) &&
        lines.first() == "#EXTM3U" && lines.last() == "#EXT-X-ENDLIST"
    ) { "Invalid playlist" }
    val fileIds = inventory.entries.associateBy { it.fileId }
    val references = linkedSetOf<String>()
    val segments = linkedSetOf<String>()
    // add returns false for a repeat, which is how duplicate header tags and reused segment ids
    // are caught.
    val headers = linkedSetOf<String>()
    val output = mutableListOf("#EXTM3U")
    // An #EXTINF line was read and its segment reference is still expected.
    var awaitingSegment = false
    // The last media line was a segment reference.
    var segmentClosed = false
    // An #EXT-X-MAP line was read, so header tags are no longer accepted.
    var headerClosed = false
    var initSeen = false
    var targetDuration: BigDecimal? = null
    for (line in lines.drop(1).dropLast(1)) {
      if (line == "#EXT-X-VERSION:7" || line == "#EXT-X-PLAYLIST-TYPE:VOD" || line == "#EXT-X-MEDIA-SEQUENCE:0") {
        require(!headerClosed && headers.add(line)) { "Invalid playlist header" }
        output.add(line)
      } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
        val value = line.removePrefix("#EXT-X-TARGETDURATION:")
        require(!headerClosed && targetDuration == null && value.matches(Regex("[1-9][0-9]{0,4}"))) {
          "Invalid duration"
        }
        val duration = BigDecimal(value)
        targetDuration = duration
        require(duration <= BigDecimal(86400)) { "Invalid duration" }
        output.add(line)
      } else if (line.startsWith("#EXT-X-MAP:")) {
        // The map needs the version and type tags and a target duration, with MEDIA-SEQUENCE
        // optional, and it may not sit between an #EXTINF and its segment.
        require(
          !awaitingSegment &&
            headers.containsAll(listOf("#EXT-X-VERSION:7", "#EXT-X-PLAYLIST-TYPE:VOD")) &&
            targetDuration != null
        ) { "Invalid map order" }
        val id = Regex("#EXT-X-MAP:URI=\"([0-9a-f]{32})\"").matchEntire(line)?.groupValues?.get(1)
          ?: throw IllegalArgumentException("Invalid map")
        require(fileIds[id]?.kind == OfflinePackageFormat.Kind.INIT) { "Invalid map binding" }
        references.add(id)
        output.add("#EXT-X-MAP:URI=\"orna-offline://$packageId/$id\"")
        segmentClosed = false
        headerClosed = true
        initSeen = true
      } else if (line.startsWith("#EXTINF:")) {
        require(initSeen && !awaitingSegment) { "Invalid segment order" }
        // The duration takes up to 5 whole and 6 fraction digits plus a comma and no title, e.g.
        // "#EXTINF:6.006,".
        val value = Regex("#EXTINF:([0-9]{1,5}(?:\\.[0-9]{1,6})?),").matchEntire(line)?.groupValues?.get(1)
          ?: throw IllegalArgumentException("Invalid segment duration")
        awaitingSegment = true
        val duration = BigDecimal(value)
        // targetDuration is non-null here because initSeen requires a passed map check; with a
        // target of 6, that 6.006 segment is rejected.
        require(
          duration > BigDecimal.ZERO && duration <= BigDecimal(86400) && duration <= targetDuration!!
        ) { "Invalid segment duration" }
        output.add(line)
        segmentClosed = false
      } else if (line != "#EXT-X-DISCONTINUITY") {
        // Every other tag falls through to here and fails this pattern.
        if (!line.matches(Regex("[0-9a-f]{32}"))) {
          throw IllegalArgumentException("Unsupported playlist")
        }
        require(
          awaitingSegment && fileIds[line]?.kind == OfflinePackageFormat.Kind.SEGMENT && segments.add(line)
        ) { "Invalid segment binding" }
        references.add(line)
        output.add("orna-offline://$packageId/$line")
        awaitingSegment = false
        segmentClosed = true
      } else {
        // A discontinuity must directly follow a segment, so it cannot come first, repeat, or
        // follow a map or an #EXTINF.
        require(segmentClosed && !awaitingSegment) { "Invalid discontinuity" }
        output.add(line)
        segmentClosed = false
      }
    }
    // Every inventory id except rootId must be referenced, and no other id, with the list ending
    // on a segment.
    require(
      !awaitingSegment && segmentClosed && segments.isNotEmpty() &&
        references == fileIds.keys - inventory.rootId
    ) { "Incomplete playlist" }
    output.add("#EXT-X-ENDLIST")
    val rewritten = (output.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)
    // Rewritten URIs lengthen lines, so the output gets its own 256 KiB cap.
    require(rewritten.size <= 256 * 1024) { "Invalid playlist size" }
    return rewritten
  }
}
