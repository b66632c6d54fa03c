/*
 * Immutable value pairing a nullable expiry value with a nullable device count.
 */
package com.prinotra.app.data.linking

data class ActiveEntitlement(
    val expiresAt: Long?,
    val deviceCount: Int?,
)
