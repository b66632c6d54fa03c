/*
 * One platform entry, as read from donation-platforms.json by Gson.
 */
package com.prinotra.shared.config

data class DonationPlatformDefinition(
    val id: String,
    val enabled: Boolean = true,
    val url: String,
    val audience: DonationPlatformAudience,
    val icon: String
)
