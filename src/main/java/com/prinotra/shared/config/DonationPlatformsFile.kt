/*
 * Root object of donation-platforms.json, holding the platforms array.
 */
package com.prinotra.shared.config

internal data class DonationPlatformsFile(
    val platforms: List<DonationPlatformDefinition> = emptyList()
)
