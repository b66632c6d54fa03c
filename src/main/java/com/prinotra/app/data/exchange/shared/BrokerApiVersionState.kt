/*
 * Immutable snapshot of broker version state; the defaults describe an unblocked state with no
 * reason.
 */
package com.prinotra.app.data.exchange.shared

import com.prinotra.shared.api.ApiAvailabilityReason

data class BrokerApiVersionState(
    val isSyncBlocked: Boolean = false,
    val unavailabilityReason: ApiAvailabilityReason? = null,
    val message: String? = null,
)
