package com.prinotra.app.data.linking

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * SharedPreferences-backed store for pending linking request sessions keyed by sessionId.
 * Holds the PKCS#8 private key of each in-progress request session.
 */
internal class HandshakeStore(private val prefs: SharedPreferences) {

    /**
     * Each session gets its own "request.<sessionId>" key, so saving the same id again replaces
     * it; apply() writes asynchronously.
     */
    fun saveRequestSession(sessionId: String, privateKeyPkcs8: String) {
        prefs.edit()
            .putString("request.$sessionId", JSONObject().put("privateKeyPkcs8", privateKeyPkcs8).toString())
            .apply()
    }

    fun loadRequestSession(sessionId: String): RequestSession? {
        // Missing or unparsable entries read as no session instead of failing.
        val raw = prefs.getString("request.$sessionId", null) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // A blank or whitespace-only key counts as no session.
        val key = json.optString("privateKeyPkcs8").trim().ifBlank { return null }
        return RequestSession(privateKeyPkcs8 = key)
    }

    fun clearRequestSession(sessionId: String) {
        prefs.edit().remove("request.$sessionId").apply()
    }
}
