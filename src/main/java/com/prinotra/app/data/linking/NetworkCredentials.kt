/*
 * Holds the network id and key strings produced by the handshake or by plain JSON.
 */
package com.prinotra.app.data.linking

data class NetworkCredentials(
    val networkId: String,
    val publicKey: String,
    val privateKey: String
)
