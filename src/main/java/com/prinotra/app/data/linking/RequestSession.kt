/*
 * Holds one session's private key as a string, visible only within this module.
 */
package com.prinotra.app.data.linking

internal data class RequestSession(
    val privateKeyPkcs8: String,
)
