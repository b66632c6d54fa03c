/*
 * Builds two signed messages for a broker from network credentials: a registration request and a
 * JSON smoke envelope. Each decodes the base64 PKCS#8 EC private key and signs a pipe-joined UTF-8
 * string with SHA256withECDSA. Each returns null if decoding or signing fails. The envelope adds a
 * random nonce and a millisecond timestamp to its signed string.
 */
package com.prinotra.app.data.linking

import android.util.Base64
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.text.Charsets
import org.json.JSONObject

fun createSignedBrokerRegistrationRequest(
    credentials: NetworkCredentials,
    deviceId: String,
): BrokerRegistrationRequest? {
    val privateKey = decodePrivateKey(credentials.privateKey) ?: return null
    // A verifier needs these exact bytes, so the field order and the pipe separator must stay as
    // written.
    val signingInput = "${credentials.networkId}|$deviceId".toByteArray(Charsets.UTF_8)
    val signature = signPayload(privateKey, signingInput) ?: return null
    return BrokerRegistrationRequest(
        networkId = credentials.networkId,
        publicKey = credentials.publicKey,
        deviceId = deviceId,
        signature = Base64.encodeToString(signature, Base64.NO_WRAP),
    )
}

fun createSignedBrokerSmokeEnvelope(
    credentials: NetworkCredentials,
    deviceId: String,
): String? {
    val privateKey = decodePrivateKey(credentials.privateKey) ?: return null
    // Twelve bytes encode to exactly 16 URL-safe base64 characters, so dropping padding loses
    // nothing.
    val nonceBytes = ByteArray(12)
    SecureRandom().nextBytes(nonceBytes)
    val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    val sentAtMs = System.currentTimeMillis()
    // The nonce and sentAtMs are signed and also sent in the JSON, which ties this signature to
    // this one envelope.
    val signingInput = "${credentials.networkId}|$deviceId|$nonce|$sentAtMs".toByteArray(Charsets.UTF_8)
    val signature = signPayload(privateKey, signingInput) ?: return null

    return JSONObject()
        .put("networkId", credentials.networkId)
        .put("deviceId", deviceId)
        .put("nonce", nonce)
        .put("sentAtMs", sentAtMs)
        .put("type", "SMOKE_V1")
        .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
        .toString()
}

/**
 * Returns null instead of throwing when the base64 is malformed or the bytes are not a valid EC
 * PKCS#8 key.
 */
private fun decodePrivateKey(base64Pkcs8: String): PrivateKey? {
    val keyBytes = runCatching {
        Base64.decode(base64Pkcs8, Base64.NO_WRAP)
    }.getOrNull() ?: return null

    return runCatching {
        KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(keyBytes))
    }.getOrNull()
}

private fun signPayload(
    privateKey: PrivateKey,
    payload: ByteArray,
): ByteArray? {
    return runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(payload)
            sign()
        }
    }.getOrNull()
}
