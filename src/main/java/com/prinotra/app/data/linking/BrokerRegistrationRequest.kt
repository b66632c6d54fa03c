/*
 * Holds a network and device identifier with a public key and signature.
 */
package com.prinotra.app.data.linking

data class BrokerRegistrationRequest(
    val networkId: String,
    val publicKey: String,
    val deviceId: String,
    val signature: String,
)
