/*
 * splitByRegion result: primary platforms plus a possibly empty secondary list.
 */
package com.prinotra.shared.config

data class DonationRegionSplit(
    val primary: List<DonationPlatformDefinition>,
    val other: List<DonationPlatformDefinition>
)
