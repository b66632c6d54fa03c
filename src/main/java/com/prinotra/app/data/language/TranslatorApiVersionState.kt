/*
 * Snapshot of translator availability; the defaults allow remote translation with no reason or
 * message.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.api.ApiAvailabilityReason

data class TranslatorApiVersionState(
    val isRemoteTranslationBlocked: Boolean = false,
    val unavailabilityReason: ApiAvailabilityReason? = null,
    val message: String? = null,
)
