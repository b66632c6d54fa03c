/*
 * Holds a session id, joiner device id and joiner ephemeral public key, all as strings.
 */
package com.prinotra.app.data.linking

data class RequestPayload(
    val sessionId: String,
    val joinerDeviceId: String,
    val joinerEphemeralPubKey: String,
)
