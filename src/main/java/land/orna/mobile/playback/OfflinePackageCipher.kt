/*
 * Seals offline package records with AES-GCM and opens them again. Each instance encrypts through
 * a KeyPort and keeps the IVs it has issued, so it never emits a repeated IV and stops after
 * MAX_RECORDS records. A sealed record is the 12-byte IV, then the ciphertext, then the 16-byte
 * tag. Once any encrypt step fails, the instance is abandoned for good. Decryption is a companion
 * function, so it needs no instance and keeps no state.
 */
package land.orna.mobile.playback

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class OfflinePackageCipher(private val key: KeyPort) {
    /**
     * IVs are stored as List<Byte> because ByteArray compares by identity, which would let a
     * repeated IV pass the add check.
     */
    private val usedIvs = mutableSetOf<List<Byte>>()
    /**
     * Once set, this flag is never cleared, so every later encrypt call fails.
     */
    private var abandoned = false

    @Synchronized
    fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray {
        val copiedAad: ByteArray
        val copiedPlaintext: ByteArray
        // Any failed check lands in the catch below, even bad bounds from the caller. It abandons
        // the instance and throws one uniform IllegalStateException.
        try {
            check(!abandoned) { "Package encryption unavailable" }
            require(aad.size in 1..MAX_AAD_BYTES) { "Invalid record bounds" }
            require(plaintext.size in 1..MAX_RECORD_BYTES) { "Invalid record bounds" }
            // A record's IV is only added to the set once it passes the check below, so the set's
            // size is the count of IVs issued.
            check(usedIvs.size < MAX_RECORDS) { "Package encryption unavailable" }
            copiedAad = aad.copyOf()
            copiedPlaintext = plaintext.copyOf()
        } catch (error: Exception) {
            abandoned = true
            throw IllegalStateException("Package encryption unavailable")
        }
        val record: ByteArray
        try {
            val encryption = key.beginEncryption()
            val iv = encryption.iv.copyOf()
            // The IV is only recorded once its length has been accepted.
            require(iv.size == GCM_IV_BYTES && usedIvs.add(iv.toList())) {
                "Package encryption unavailable"
            }
            val ciphertext = encryption.encrypt(copiedAad, copiedPlaintext)
            // For example, a 100-byte plaintext must give 116 bytes here, and the sealed record is
            // then 128 bytes.
            require(ciphertext.size == copiedPlaintext.size + GCM_TAG_BYTES) { "Invalid encrypted record" }
            // Record layout: IV followed by ciphertext and GCM tag.
            record = iv + ciphertext
        } catch (error: Exception) {
            abandoned = true
            throw IllegalStateException("Package encryption unavailable")
        } finally {
            // This zeroes only the internal copy of the plaintext, not the caller's array.
            copiedPlaintext.fill(0)
        }
        return record
    }

    companion object {
        fun decrypt(
            key: KeyPort,
            aad: ByteArray,
            record: ByteArray,
            plainLength: Int,
        ): ByteArray {
            require(plainLength in 1..MAX_RECORD_BYTES) { "Invalid encrypted record" }
            // The sizes must match exactly: a plainLength of 100 needs a 128-byte record.
            require(record.size == plainLength + GCM_IV_BYTES + GCM_TAG_BYTES) {
                "Invalid encrypted record"
            }
            require(aad.size in 1..MAX_AAD_BYTES) { "Invalid encrypted record" }
            val copiedRecord = record.copyOf()
            val decrypted = try {
                key.decrypt(
                    iv = copiedRecord.copyOfRange(0, GCM_IV_BYTES),
                    aad = aad.copyOf(),
                    ciphertext = copiedRecord.copyOfRange(GCM_IV_BYTES, copiedRecord.size),
                )
            } catch (error: Exception) {
                // Failures such as a tag mismatch surface only as this generic exception.
                throw IllegalStateException("Package decryption unavailable")
            }
            return try {
                require(decrypted.size == plainLength) { "Invalid decrypted record" }
                decrypted.copyOf()
            } finally {
                // The caller receives a separate copy, so the key's output buffer can be wiped.
                decrypted.fill(0)
            }
        }

        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BYTES = 16
        private const val MAX_RECORD_BYTES = 65536
        private const val MAX_RECORDS = 1153
        private const val MAX_AAD_BYTES = 4096
    }

    interface KeyPort {
        fun beginEncryption(): Encryption
        fun decrypt(iv: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray
    }

    interface Encryption {
        val iv: ByteArray
        fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray
    }

    class JcaKey(private val key: SecretKey) : KeyPort {
        override fun beginEncryption(): Encryption {
            // Each call gets a new cipher, and initialising GCM without parameters lets the
            // provider pick a fresh IV.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            return object : Encryption {
                override val iv: ByteArray
                    get() = cipher.iv.copyOf()

                override fun encrypt(aad: ByteArray, plaintext: ByteArray): ByteArray {
                    cipher.updateAAD(aad)
                    return cipher.doFinal(plaintext)
                }
            }
        }

        override fun decrypt(iv: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A tag length of 128 bits matches GCM_TAG_BYTES.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            return cipher.doFinal(ciphertext)
        }
    }
}
