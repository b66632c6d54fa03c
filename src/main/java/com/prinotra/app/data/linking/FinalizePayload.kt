/*
 * Carries a finalize message's session id, inviter ephemeral key, IV and ciphertext.
 */
package com.prinotra.app.data.linking

data class FinalizePayload(
    val sessionId: String,
    val inviterEphemeralPubKey: String,
    val iv: String,
    val ciphertext: String,
)
