/*
 * Keeps an EC key pair, and a network id derived from it, in encrypted preferences, and copies
 * only the network id into a plain preferences file so it can be read and observed cheaply. save
 * and clear change both stores, encrypted first, and create generates new credentials and passes
 * them to save. Reads of the id try the plain copy first and fall back to decrypting the full set,
 * refilling the copy; the constructor does that refill once. observeCurrentNetworkId listens only
 * to the plain copy.
 */
package com.prinotra.app.data.linking

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec

class NetworkCredentialsRepository(context: Context) {

    private val summaryPrefs = context.getSharedPreferences(SUMMARY_PREFS_NAME, Context.MODE_PRIVATE)

    private val prefs = run {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            PREFS_NAME,
            masterKey,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    init {
        syncSummaryFromEncryptedStore()
    }

    fun create(): NetworkCredentials {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = generator.generateKeyPair()

        // For EC keys these are the standard X.509 public and PKCS#8 private encodings, kept as
        // Base64 strings.
        val publicKey = keyPair.public.encoded
        val privateKey = keyPair.private.encoded
        // The id is the first 16 bytes of the public key's SHA-256 hash; URL-safe unpadded Base64
        // turns 16 bytes into 22 characters.
        val networkIdBytes = MessageDigest.getInstance("SHA-256").digest(publicKey)

        val credentials = NetworkCredentials(
            networkId = Base64.encodeToString(networkIdBytes.copyOfRange(0, 16), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            publicKey = Base64.encodeToString(publicKey, Base64.NO_WRAP),
            privateKey = Base64.encodeToString(privateKey, Base64.NO_WRAP),
        )

        save(credentials)
        return credentials
    }

    fun load(): NetworkCredentials? {
        // A partially stored set counts as no credentials, so all three keys must be present.
        val networkId = prefs.getString(KEY_NETWORK_ID, null) ?: return null
        val publicKey = prefs.getString(KEY_PUBLIC_KEY, null) ?: return null
        val privateKey = prefs.getString(KEY_PRIVATE_KEY, null) ?: return null
        return NetworkCredentials(networkId = networkId, publicKey = publicKey, privateKey = privateKey)
    }

    fun getCurrentNetworkId(): String? {
        // A blank plain copy is treated as missing rather than returned.
        summaryPrefs.getString(KEY_NETWORK_ID, null)?.takeIf(String::isNotBlank)?.let { return it }
        // Fallback path: decrypt, then rewrite the plain copy so later calls skip decryption.
        return load()?.networkId?.also {
            if (it.isNotBlank()) {
                summaryPrefs.edit().putString(KEY_NETWORK_ID, it).apply()
            }
        }
    }

    fun observeCurrentNetworkId(): Flow<String?> = callbackFlow {
        // Collectors get the current value at once, before any change.
        trySend(getCurrentNetworkId())
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_NETWORK_ID) {
                // Re-reading through getCurrentNetworkId keeps the fallback behaviour.
                trySend(getCurrentNetworkId())
            }
        }
        summaryPrefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { summaryPrefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    fun save(credentials: NetworkCredentials) {
        prefs.edit()
            .putString(KEY_NETWORK_ID, credentials.networkId)
            .putString(KEY_PUBLIC_KEY, credentials.publicKey)
            .putString(KEY_PRIVATE_KEY, credentials.privateKey)
            .apply()
        // Updating the plain copy is what notifies observers.
        summaryPrefs.edit().putString(KEY_NETWORK_ID, credentials.networkId).apply()
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_NETWORK_ID)
            .remove(KEY_PUBLIC_KEY)
            .remove(KEY_PRIVATE_KEY)
            .apply()
        summaryPrefs.edit().remove(KEY_NETWORK_ID).apply()
    }

    private fun syncSummaryFromEncryptedStore() {
        // Runs only from init, and only when the plain copy is missing or blank.
        if (!summaryPrefs.getString(KEY_NETWORK_ID, null).isNullOrBlank()) {
            return
        }
        load()?.networkId?.takeIf(String::isNotBlank)?.let { summaryPrefs.edit().putString(KEY_NETWORK_ID, it).apply() }
    }

    companion object {
        private const val KEY_NETWORK_ID = "network_id"
        private const val KEY_PRIVATE_KEY = "private_key"
        private const val KEY_PUBLIC_KEY = "public_key"
        private const val PREFS_NAME = "com.prinotra.app.linking"
        private const val SUMMARY_PREFS_NAME = "com.prinotra.app.linking.summary"
    }
}
