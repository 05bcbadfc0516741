/*
 * Accepts an incoming URI string only when it is at most 2048 characters, every percent sign
 * starts a two-digit hex escape, and each unbroken run of escapes decodes as valid UTF-8. Anything
 * else gives null, and a passing string is parsed into a Uri unchanged.
 */
package land.orna.mobile.beta

import android.net.Uri

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

internal object OrnaIncomingUriGuard {
  private const val MAX_URI_LENGTH = 2048

  fun sanitize(uri: String?): Uri? {
    if (uri == null || uri.length > MAX_URI_LENGTH) return null
    var index = 0
    while (index < uri.length) {
      if (uri[index] != '%') {
        index++
        continue
      }

      // Every run of percent-escapes must decode to valid UTF-8.
      val bytes = ByteArrayOutputStream()
      while (index < uri.length && uri[index] == '%') {
        // Fewer than two characters follow this percent sign, e.g. "ab%4" with index 2 and length
        // 4.
        if (index + 2 >= uri.length) return null
        val high = hexNibble(uri[index + 1]) ?: return null
        val low = hexNibble(uri[index + 2]) ?: return null
        // For example, "%C3%A9" yields bytes 0xC3 0xA9, which decode as one character, while a
        // lone "%C3" fails the decoder below.
        bytes.write((high shl 4) or low)
        index += 3
      }

      if (
        try {
          Charset.forName("UTF-8").newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
          false
        } catch (e: CharacterCodingException) {
          true
        }
      ) return null
    }
    return Uri.parse(uri)
  }

  /**
   * Maps one hex digit of either case to 0..15, e.g. 'b' gives 11; null rejects the escape.
   */
  private fun hexNibble(character: Char): Int? =
    when (character) {
      in '0'..'9' -> character.code - '0'.code
      in 'a'..'f' -> character.code - 'a'.code + 10
      in 'A'..'F' -> character.code - 'A'.code + 10
      else -> null
    }
}
