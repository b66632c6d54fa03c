package com.prinotra.shared.config

import com.google.gson.annotations.SerializedName

/**
 * Serialized names "cis" and "intl" must match the JSON resource values.
 */
enum class DonationPlatformAudience {
    /** Shown first for CIS countries (RU, BY). */
    @SerializedName("cis") CIS,

    /** Shown for all countries. */
    @SerializedName("intl") INTL
}
