/*
 * Devices are linked through a two-message handshake. First, the joiner emits a JSON request
 * carrying a fresh P-256 public key and stores the matching private key under a random session id.
 * Next, the inviter replies with its own ephemeral public key and the network credentials
 * encrypted with AES-GCM. The AES key is a SHA-256 hash of the ECDH secret, and the session id is
 * bound as associated data. Finally, the joiner rebuilds the same AES key from its stored private
 * half, decrypts the reply and clears the session. parseJoinPayload sorts raw text into request,
 * finalize, plain-credential or invalid results, so applying a finalize requires that this device
 * earlier created the matching request.
 */
package com.prinotra.app.data.linking

import android.content.Context
import android.provider.Settings
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Written into every outgoing message, but parseJoinPayload does not read it back; only
 * messageType chooses the branch.
 */
private const val PROTOCOL_VERSION = 1
private const val MESSAGE_TYPE_REQUEST_V1 = "LINK_REQUEST_V1"
private const val MESSAGE_TYPE_FINALIZE_V1 = "LINK_FINALIZE_V1"
private const val PREFS_NAME = "com.prinotra.app.linking.handshake"
/**
 * A full 16-byte tag; encryption and decryption must use the same length or every decryption
 * fails.
 */
private const val AES_GCM_TAG_LENGTH_BITS = 128

@Suppress("unused")
fun createJoinRequestPayload(context: Context): String {
    val random = SecureRandom()
    val now = System.currentTimeMillis()
    val keyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC).apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()
    // 16 random bytes encode to a 22-character unpadded Base64url id, which serves both as the
    // storage key and as the AES-GCM associated data.
    val sessionId = randomBase64Url(random, sizeBytes = 16)
    // 12 random bytes encode to 16 Base64url characters.
    val nonce = randomBase64Url(random, sizeBytes = 12)

    // The private half stays on this device until the finalize message arrives.
    handshakeStore(context).saveRequestSession(
        sessionId = sessionId,
        privateKeyPkcs8 = encodeBase64Url(keyPair.private.encoded)
    )

    // expiresAtMs lies 600,000 ms (ten minutes) after createdAtMs.
    return JSONObject()
        .put("protocolVersion", PROTOCOL_VERSION)
        .put("messageType", MESSAGE_TYPE_REQUEST_V1)
        .put("sessionId", sessionId)
        .put("createdAtMs", now)
        .put("expiresAtMs", now + 10 * 60 * 1000L)
        .put("joinerDeviceId", resolveSenderDeviceId(context))
        .put("joinerEphemeralPubKey", encodeBase64Url(keyPair.public.encoded))
        .put("nonce", nonce)
        .put("capabilities", listOf(MESSAGE_TYPE_FINALIZE_V1))
        .toString()
}

@Suppress("unused")
fun createLinkFinalizePayload(
    request: RequestPayload,
    credentials: NetworkCredentials
): String? {
    // A new inviter key pair per call means each finalize message derives a different AES key,
    // even for the same request.
    val inviterKeyPair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC).apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    // Yields null when the joiner key is not valid Base64url or does not decode as an X.509 EC
    // public key.
    val joinerPublicKey = decodePublicKey(request.joinerEphemeralPubKey) ?: return null
    val sharedSecret = deriveSessionKey(inviterKeyPair.private, joinerPublicKey)
    // 12 bytes is the standard GCM IV size; since the key is fresh for each call, one key is
    // paired with one IV.
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val plaintext = JSONObject()
        .put("networkId", credentials.networkId)
        .put("publicKey", credentials.publicKey)
        .put("privateKey", credentials.privateKey)
        .toString()
        .toByteArray(Charsets.UTF_8)

    // The session id is bound as associated data so the ciphertext cannot be replayed into another session.
    val ciphertext = aesGcmEncrypt(
        key = sharedSecret,
        iv = iv,
        plaintext = plaintext,
        aad = request.sessionId.toByteArray(Charsets.UTF_8)
    )

    return JSONObject()
        .put("protocolVersion", PROTOCOL_VERSION)
        .put("messageType", MESSAGE_TYPE_FINALIZE_V1)
        .put("sessionId", request.sessionId)
        .put("inviterEphemeralPubKey", encodeBase64Url(inviterKeyPair.public.encoded))
        .put("iv", encodeBase64Url(iv))
        .put("ciphertext", encodeBase64Url(ciphertext))
        .toString()
}

@Suppress("unused")
fun applyLinkFinalizePayload(
    context: Context,
    finalize: FinalizePayload
): NetworkCredentials? {
    // A successful apply clears the session, so replaying the same finalize message afterwards
    // returns null here.
    val session = handshakeStore(context).loadRequestSession(finalize.sessionId) ?: return null
    val joinerPrivateKey = decodePrivateKey(session.privateKeyPkcs8) ?: return null
    val inviterPublicKey = decodePublicKey(finalize.inviterEphemeralPubKey) ?: return null
    // Matches the inviter's derivation, because ECDH of the joiner private key with the inviter
    // public key equals ECDH of the inviter private key with the joiner public key.
    val sharedSecret = deriveSessionKey(joinerPrivateKey, inviterPublicKey)
    val iv = decodeBase64Url(finalize.iv) ?: return null
    val ciphertext = decodeBase64Url(finalize.ciphertext) ?: return null

    // doFinal throws when the key, IV, ciphertext or session-id associated data differ from what
    // was encrypted, and that failure becomes null.
    val plaintext = runCatching {
        aesGcmDecrypt(
            key = sharedSecret,
            iv = iv,
            ciphertext = ciphertext,
            aad = finalize.sessionId.toByteArray(Charsets.UTF_8)
        )
    }.getOrNull() ?: return null

    val decoded = runCatching { JSONObject(String(plaintext, Charsets.UTF_8)) }.getOrNull() ?: return null
    val networkId = decoded.optString("networkId").trim()
    val publicKey = decoded.optString("publicKey").trim()
    val privateKey = decoded.optString("privateKey").trim()
    // Rejection happens before the session is cleared, so a malformed reply leaves the stored
    // request available for another attempt.
    if (networkId.isBlank() || publicKey.isBlank() || privateKey.isBlank()) return null

    handshakeStore(context).clearRequestSession(finalize.sessionId)
    return NetworkCredentials(networkId = networkId, publicKey = publicKey, privateKey = privateKey)
}

/**
 * Trimmed JSON is routed by messageType: the request and finalize types need their fields, and
 * anything else falls back to plain credentials. For example,
 * {"networkId":"n","publicKey":"p","privateKey":"k"} yields Credentials, while non-JSON or a
 * missing required field yields Invalid.
 */
fun parseJoinPayload(rawPayload: String): JoinPayloadParseResult {
    val trimmed = rawPayload.trim()
    if (trimmed.isEmpty()) return JoinPayloadParseResult.Invalid

    val json = runCatching { JSONObject(trimmed) }.getOrNull() ?: return JoinPayloadParseResult.Invalid
    // optString returns an empty string for absent keys, so missing fields reach the blank checks
    // instead of throwing.
    val messageType = json.optString("messageType").trim()
    if (messageType == MESSAGE_TYPE_REQUEST_V1) {
        val sessionId = json.optString("sessionId").trim()
        val joinerDeviceId = json.optString("joinerDeviceId").trim()
        val joinerPublicKey = json.optString("joinerEphemeralPubKey").trim()
        if (sessionId.isBlank() || joinerDeviceId.isBlank() || joinerPublicKey.isBlank()) {
            return JoinPayloadParseResult.Invalid
        }
        return JoinPayloadParseResult.RequestMessage(
            payload = RequestPayload(
                sessionId = sessionId,
                joinerDeviceId = joinerDeviceId,
                joinerEphemeralPubKey = joinerPublicKey
            )
        )
    }

    if (messageType == MESSAGE_TYPE_FINALIZE_V1) {
        val sessionId = json.optString("sessionId").trim()
        val inviterPublicKey = json.optString("inviterEphemeralPubKey").trim()
        val iv = json.optString("iv").trim()
        val ciphertext = json.optString("ciphertext").trim()
        if (sessionId.isBlank() || inviterPublicKey.isBlank() || iv.isBlank() || ciphertext.isBlank()) {
            return JoinPayloadParseResult.Invalid
        }
        return JoinPayloadParseResult.FinalizeMessage(
            payload = FinalizePayload(
                sessionId = sessionId,
                inviterEphemeralPubKey = inviterPublicKey,
                iv = iv,
                ciphertext = ciphertext
            )
        )
    }

    // Without a known message type the payload is read as plain credentials.
    val networkId = json.optString("networkId").trim()
    val publicKey = json.optString("publicKey").trim()
    val privateKey = json.optString("privateKey").trim()
    if (networkId.isBlank() || publicKey.isBlank() || privateKey.isBlank()) {
        return JoinPayloadParseResult.Invalid
    }

    return JoinPayloadParseResult.Credentials(
        credentials = NetworkCredentials(
            networkId = networkId,
            publicKey = publicKey,
            privateKey = privateKey
        )
    )
}

/**
 * The return null exits the whole function from inside runCatching; KeyFactory exceptions become
 * null through getOrNull.
 */
private fun decodePrivateKey(base64UrlPkcs8: String): PrivateKey? = runCatching {
    val pkcs8 = decodeBase64Url(base64UrlPkcs8) ?: return null
    KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC).generatePrivate(
        PKCS8EncodedKeySpec(pkcs8)
    )
}.getOrNull()

private fun decodePublicKey(base64UrlX509: String): PublicKey? = runCatching {
    val x509 = decodeBase64Url(base64UrlX509) ?: return null
    KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC).generatePublic(
        X509EncodedKeySpec(x509)
    )
}.getOrNull()

/**
 * For P-256 the raw ECDH secret is 32 bytes, and SHA-256 hashes it into a 32-byte AES-256 key.
 */
private fun deriveSessionKey(privateKey: PrivateKey, publicKey: PublicKey): SecretKeySpec {
    val keyAgreement = KeyAgreement.getInstance("ECDH")
    keyAgreement.init(privateKey)
    keyAgreement.doPhase(publicKey, true)
    val sharedSecret = keyAgreement.generateSecret()
    val keyMaterial = MessageDigest.getInstance("SHA-256").digest(sharedSecret)
    return SecretKeySpec(keyMaterial, "AES")
}

private fun aesGcmEncrypt(
    key: SecretKeySpec,
    iv: ByteArray,
    plaintext: ByteArray,
    aad: ByteArray
): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(AES_GCM_TAG_LENGTH_BITS, iv))
    // The associated data must be supplied before doFinal; it is authenticated but neither
    // encrypted nor included in the output.
    cipher.updateAAD(aad)
    // The 16-byte tag is appended, so the output is the plaintext length plus 16.
    return cipher.doFinal(plaintext)
}

private fun aesGcmDecrypt(
    key: SecretKeySpec,
    iv: ByteArray,
    ciphertext: ByteArray,
    aad: ByteArray
): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(AES_GCM_TAG_LENGTH_BITS, iv))
    cipher.updateAAD(aad)
    return cipher.doFinal(ciphertext)
}

/**
 * Each call wraps the same app-private preferences file, so a session saved during request
 * creation is visible when the finalize is applied later.
 */
private fun handshakeStore(context: Context): HandshakeStore {
    return HandshakeStore(
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )
}

private fun resolveSenderDeviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.trim()
        .orEmpty()
    // A null or blank ANDROID_ID falls back to a fixed label, so joinerDeviceId is never blank and
    // passes the parser's check.
    return androidId.ifBlank { "unknown-device" }
}

private fun randomBase64Url(random: SecureRandom, sizeBytes: Int): String {
    val value = ByteArray(sizeBytes)
    random.nextBytes(value)
    return encodeBase64Url(value)
}

private fun encodeBase64Url(bytes: ByteArray): String {
    // These flags emit - and _ instead of + and /, drop the = padding and skip line breaks, so
    // values embed directly in JSON.
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

/**
 * Malformed input makes Base64.decode throw IllegalArgumentException, which becomes null.
 */
private fun decodeBase64Url(value: String): ByteArray? = runCatching {
    Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}.getOrNull()
