/*
 * Persists one first-seen timestamp in encrypted shared preferences: recordFirstSeenIfAbsent
 * writes it once, clear removes it, and firstSeenAtEpochMs reads it back as null when it is
 * absent.
 */
package com.prinotra.app.data.exchange.shared

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/** Encrypted persistence for when an unsupported broker API mismatch was first observed. */
class BrokerApiUnsupportedGraceStore(context: Context) {
    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            PREFS_NAME,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    val firstSeenAtEpochMs: Long?
        get() {
            // Long.MIN_VALUE is the absence marker, so a stored value equal to it also reads as
            // null.
            val stored = prefs.getLong(KEY_FIRST_SEEN_AT_EPOCH_MS, MISSING)
            return stored.takeIf { it != MISSING }
        }

    /** Returns true only when this call wrote the timestamp. */
    fun recordFirstSeenIfAbsent(nowEpochMs: Long): Boolean {
        // An existing timestamp is never overwritten, so repeated mismatch reports keep the
        // earliest sighting.
        if (prefs.contains(KEY_FIRST_SEEN_AT_EPOCH_MS)) return false
        // apply writes asynchronously, so the return value reflects the decision, not a finished
        // disk write.
        prefs.edit().putLong(KEY_FIRST_SEEN_AT_EPOCH_MS, nowEpochMs).apply()
        return true
    }

    fun clear() {
        prefs.edit().remove(KEY_FIRST_SEEN_AT_EPOCH_MS).apply()
    }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.broker_api_unsupported_grace"
        private const val KEY_FIRST_SEEN_AT_EPOCH_MS = "first_seen_at_epoch_ms"
        private const val MISSING = Long.MIN_VALUE
    }
}
