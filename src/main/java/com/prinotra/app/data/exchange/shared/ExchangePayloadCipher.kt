/*
 * Encrypts and decrypts text payloads with AES-GCM, using a key made by hashing a Base64 private
 * key string. The output has the form prefix, IV, colon, ciphertext. encrypt derives the key,
 * draws a random 12-byte IV and writes both parts in URL-safe, unpadded Base64. decrypt reads that
 * layout back and returns null for bad parts, and returns input without the prefix unchanged. Both
 * sides must pass the same key string.
 */
package com.prinotra.app.data.exchange.shared

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object ExchangePayloadCipher {
    private const val PREFIX = "enc:v1:"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_SIZE_BYTES = 12
    private const val TAG_SIZE_BITS = 128
    private const val B64_FLAGS = Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING

    fun encrypt(plainPayload: String, privateKeyPkcs8Base64: String): String {
        val key = deriveSecretKey(privateKeyPkcs8Base64)
        // A new random IV on each call keeps the same key from ever being used with a repeated IV
        // under GCM.
        val iv = ByteArray(IV_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            GCMParameterSpec(TAG_SIZE_BITS, iv)
        )
        // The JCE GCM cipher appends the 128-bit authentication tag to the ciphertext.
        val encrypted = cipher.doFinal(plainPayload.toByteArray(Charsets.UTF_8))
        val ivEncoded = Base64.encodeToString(iv, B64_FLAGS)
        val payloadEncoded = Base64.encodeToString(encrypted, B64_FLAGS)
        return "$PREFIX$ivEncoded:$payloadEncoded"
    }

    fun decrypt(
        encryptedPayload: String,
        privateKeyPkcs8Base64: String
    ): String? {
        if (!isEncryptedFormat(encryptedPayload)) return encryptedPayload

        val body = encryptedPayload.removePrefix(PREFIX)
        val separator = body.indexOf(':')
        // Both parts must be non-empty, so "enc:v1::abc" (separator 0) or "enc:v1:abc:" returns
        // null.
        if (separator <= 0 || separator >= body.length - 1) return null

        val ivEncoded = body.substring(0, separator)
        val payloadEncoded = body.substring(separator + 1)
        val iv = runCatching { Base64.decode(ivEncoded, B64_FLAGS) }.getOrNull() ?: return null
        val encrypted = runCatching { Base64.decode(payloadEncoded, B64_FLAGS) }.getOrNull()
            ?: return null
        if (iv.size != IV_SIZE_BYTES) return null

        val key = deriveSecretKey(privateKeyPkcs8Base64)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // A wrong key or altered data fails the tag check in doFinal, and runCatching turns that
        // into null.
        return runCatching {
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(TAG_SIZE_BITS, iv)
            )
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }.getOrNull()
    }

    fun isEncryptedFormat(payload: String): Boolean = payload.startsWith(PREFIX)

    // The AES key is the SHA-256 digest of the decoded private key bytes.
    private fun deriveSecretKey(privateKeyPkcs8Base64: String): SecretKeySpec {
        val derBytes = Base64.decode(privateKeyPkcs8Base64, Base64.NO_WRAP)
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(derBytes)
        return SecretKeySpec(keyBytes, "AES")
    }
}
