/*
 * Obtains bearer access tokens for a translator API through a device challenge-response exchange,
 * and keeps one token per host in memory until shortly before it expires. On a cache miss it loads
 * or creates an EC P-256 key pair held in encrypted shared preferences, posts the public key to
 * the challenge endpoint, signs the returned challenge, and trades the signature for a token.
 * Every network, parsing or crypto failure is logged and reported as null rather than thrown. Both
 * requests run synchronously through OkHttp's execute, so callers need a background thread.
 */
package com.prinotra.app.data.language

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import com.prinotra.app.config.AppProperties
import com.prinotra.app.preferences.DeviceIdProvider
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class TranslatorDeviceAuth(
    context: Context,
    private val httpClient: OkHttpClient,
    private val gson: Gson = Gson(),
) {
    /**
     * Keeps only the application context, so this long-lived object does not hold on to the
     * caller's Context.
     */
    private val appContext = context.applicationContext
    private val deviceIdProvider = DeviceIdProvider(appContext)
    /**
     * Keyed by the trimmed host. It lives only in memory, so every new process starts with an
     * empty cache.
     */
    private val tokenCacheByHost = ConcurrentHashMap<String, CachedAccessToken>()
    /**
     * The master key comes from the Android Keystore. Preference names are encrypted with
     * AES256-SIV and values with AES256-GCM, so the stored key strings are never written in plain
     * text.
     */
    private val prefs = run {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            PREFS_NAME,
            masterKey,
            appContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null for a blank host or for any failed step. A host with surrounding spaces shares
     * a cache entry with its trimmed form.
     */
    fun obtainAccessToken(host: String): String? {
        val normalizedHost = host.trim()
        if (normalizedHost.isEmpty()) {
            return null
        }
        // A cached token is reused only while more than 30 seconds of its lifetime remain. Expired
        // entries are not removed here; a later successful issue overwrites them.
        tokenCacheByHost[normalizedHost]
            ?.takeIf { !it.isExpired() }
            ?.let { return it.token }
        val cachedToken = issueAccessToken(normalizedHost) ?: return null
        tokenCacheByHost[normalizedHost] = cachedToken
        return cachedToken.token
    }

    /**
     * Trims the host the same way obtainAccessToken does, so it removes the matching entry. The
     * next obtain call then runs the full exchange again.
     */
    fun invalidateCachedToken(host: String) {
        tokenCacheByHost.remove(host.trim())
    }

    // Challenge-response: fetch a challenge, sign it with the device key, then exchange the signature for a token.
    private fun issueAccessToken(host: String): CachedAccessToken? {
        val deviceId = deviceIdProvider.getOrCreateDeviceId()
        // The same key pair serves every host and every call, so each server sees the same public
        // key until the stored pair is lost.
        val keyMaterial = loadOrCreateKeyMaterial()
        val challenge = requestChallenge(host, deviceId, keyMaterial.publicKeyBase64) ?: return null
        val signature = signChallenge(
            privateKeyBase64 = keyMaterial.privateKeyBase64,
            challenge = challenge.challenge,
        ) ?: return null
        return requestToken(
            host = host,
            challengeId = challenge.challengeId,
            signatureBase64 = signature,
        )
    }

    private fun requestChallenge(
        host: String,
        deviceId: String,
        publicKeyBase64: String,
    ): DeviceAuthChallengeResponseDto? {
        return try {
            val body = gson.toJson(
                DeviceAuthChallengeRequestDto(
                    deviceId = deviceId,
                    publicKey = publicKeyBase64,
                    packageName = appContext.packageName,
                ),
            ).toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = TranslatorApiVersionSupport.applyRequestHeaders(
                Request.Builder()
                    .url(authUrl(host = host, pathSuffix = "/auth/challenge"))
                    .post(body),
            )
                .build()
            // `use` closes the response. observeResponse receives the body for every status,
            // failures included. Logs keep only the first 200 characters of the body.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                TranslatorApiVersionSupport.observeResponse(
                    httpStatus = response.code,
                    body = responseBody,
                )
                if (!response.isSuccessful) {
                    Log.w(
                        TAG,
                        "Device auth challenge failed host=$host status=${response.code} body=${responseBody.take(200)}",
                    )
                    return null
                }
                // Gson returns null for an empty body, so an empty success response also yields
                // null.
                gson.fromJson(responseBody, DeviceAuthChallengeResponseDto::class.java)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Device auth challenge failed host=$host", error)
            null
        }
    }

    private fun requestToken(
        host: String,
        challengeId: String,
        signatureBase64: String,
    ): CachedAccessToken? {
        return try {
            val body = gson.toJson(
                AppAuthTokenRequestDto(
                    challengeId = challengeId,
                    signature = signatureBase64,
                ),
            ).toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = TranslatorApiVersionSupport.applyRequestHeaders(
                Request.Builder()
                    .url(authUrl(host = host, pathSuffix = "/auth/token"))
                    .post(body),
            )
                .build()
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                TranslatorApiVersionSupport.observeResponse(
                    httpStatus = response.code,
                    body = responseBody,
                )
                if (!response.isSuccessful) {
                    Log.w(
                        TAG,
                        "Device auth token failed host=$host status=${response.code} body=${responseBody.take(200)}",
                    )
                    return null
                }
                // If accessToken is absent, Gson leaves it null despite the Kotlin type. trim then
                // throws, and the catch below turns that into null.
                val tokenResponse = gson.fromJson(responseBody, AppAuthTokenResponseDto::class.java)
                val accessToken = tokenResponse.accessToken.trim()
                if (accessToken.isEmpty()) {
                    Log.w(TAG, "Device auth token response missing accessToken host=$host")
                    return null
                }
                // Expiry is absolute wall-clock time. For example, 3600 seconds gives now plus
                // 3,600,000 ms, while 0 or a negative value is raised to 60 seconds. With the
                // 30-second margin, such a token is served from the cache for about 30 seconds.
                CachedAccessToken(
                    token = accessToken,
                    expiresAtEpochMs = System.currentTimeMillis() +
                        tokenResponse.expiresInSeconds.coerceAtLeast(60L) * 1000L,
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "Device auth token failed host=$host", error)
            null
        }
    }

    private fun authUrl(
        host: String,
        pathSuffix: String,
    ): String {
        return "https://$host/api/${AppProperties.Shared.Api.Translator.PATH_PREFIX}$pathSuffix"
    }

    /**
     * Existing keys are reused only if both halves are present and non-blank. If either one is
     * missing, a fresh pair replaces both.
     */
    private fun loadOrCreateKeyMaterial(): DeviceAuthKeyMaterial {
        val existingPublic = prefs.getString(KEY_PUBLIC_KEY, null)
        val existingPrivate = prefs.getString(KEY_PRIVATE_KEY, null)
        if (!existingPublic.isNullOrBlank() && !existingPrivate.isNullOrBlank()) {
            return DeviceAuthKeyMaterial(
                publicKeyBase64 = existingPublic,
                privateKeyBase64 = existingPrivate,
            )
        }
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        // The public key encodes as X.509 and the private key as PKCS#8. decodePrivateKey depends
        // on the PKCS#8 form.
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = keyPairGenerator.generateKeyPair()
        val publicKeyBase64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val privateKeyBase64 = Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit()
            .putString(KEY_PUBLIC_KEY, publicKeyBase64)
            .putString(KEY_PRIVATE_KEY, privateKeyBase64)
            .apply()
        return DeviceAuthKeyMaterial(
            publicKeyBase64 = publicKeyBase64,
            privateKeyBase64 = privateKeyBase64,
        )
    }

    /**
     * Signs the UTF-8 bytes of the challenge string exactly as received. The DER-encoded ECDSA
     * signature is Base64-encoded without line breaks so it fits in a JSON string.
     */
    private fun signChallenge(
        privateKeyBase64: String,
        challenge: String,
    ): String? {
        val privateKey = decodePrivateKey(privateKeyBase64) ?: return null
        return runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initSign(privateKey)
                update(challenge.toByteArray(Charsets.UTF_8))
                Base64.encodeToString(sign(), Base64.NO_WRAP)
            }
        }.onFailure { error ->
            Log.w(TAG, "Device auth signature failed", error)
        }.getOrNull()
    }

    /**
     * Bad Base64 and invalid key bytes both return null without a log entry. In that case
     * signChallenge returns null without logging.
     */
    private fun decodePrivateKey(base64Pkcs8: String): PrivateKey? {
        val bytes = runCatching { Base64.decode(base64Pkcs8, Base64.NO_WRAP) }.getOrNull() ?: return null
        return runCatching {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(bytes))
        }.getOrNull()
    }

    /**
     * Both halves stay in the same Base64 form in which they are stored in the preferences.
     */
    private data class DeviceAuthKeyMaterial(
        val publicKeyBase64: String,
        val privateKeyBase64: String,
    )

    /**
     * Gson serializes these property names directly as the JSON keys of the challenge request.
     */
    private data class DeviceAuthChallengeRequestDto(
        val deviceId: String,
        val publicKey: String,
        val packageName: String?,
    )

    private data class DeviceAuthChallengeResponseDto(
        val challengeId: String,
        val challenge: String,
        val expiresInSeconds: Long,
    )

    private data class AppAuthTokenRequestDto(
        val challengeId: String,
        val signature: String,
    )

    private data class AppAuthTokenResponseDto(
        val accessToken: String,
        val tokenType: String = "Bearer",
        val expiresInSeconds: Long,
    )

    /**
     * Only token and expiry are kept. The token type from the response is not stored.
     */
    private data class CachedAccessToken(
        val token: String,
        val expiresAtEpochMs: Long,
    ) {
        // Treats the token as expired 30 seconds early to leave room for the request.
        fun isExpired(): Boolean = System.currentTimeMillis() + 30_000L >= expiresAtEpochMs
    }

    /**
     * Renaming PREFS_NAME or either key constant leaves the old entries unread. The next exchange
     * then generates and registers a new key pair.
     */
    companion object {
        private const val TAG = "TranslatorDeviceAuth"
        private const val PREFS_NAME = "com.prinotra.app.translator.auth"
        private const val KEY_PUBLIC_KEY = "public_key"
        private const val KEY_PRIVATE_KEY = "private_key"
    }
}
