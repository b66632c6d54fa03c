/*
 * Loads the donation platform list from a classpath JSON resource on first access and answers
 * lookups and region grouping over it. A missing resource throws on that first access.
 * splitByRegion keeps only enabled entries. For CIS country codes it puts CIS platforms first and
 * INTL ones second; for every other code it returns only INTL platforms.
 */
package com.prinotra.shared.config

import com.google.gson.Gson

object DonationPlatforms {
    private val gson = Gson()

    private val file: DonationPlatformsFile by lazy {
        val stream = DonationPlatforms::class.java.classLoader
            .getResourceAsStream("donation-platforms.json")
            ?: error("Missing donation-platforms.json resource")
        stream.bufferedReader().use { gson.fromJson(it, DonationPlatformsFile::class.java) }
    }

    private val CIS_COUNTRY_CODES = setOf("RU", "BY")

    fun getAll(): List<DonationPlatformDefinition> = file.platforms

    fun enabled(): List<DonationPlatformDefinition> =
        getAll().filter { it.enabled }

    fun find(id: String): DonationPlatformDefinition? =
        getAll().firstOrNull { it.id == id }

    fun isCisCountry(countryCode: String?): Boolean {
        // Only the first two letters count, so "ru-RU" becomes "RU-RU", then "RU", and matches.
        val code = countryCode?.uppercase()?.take(2) ?: return false
        return code in CIS_COUNTRY_CODES
    }

    fun splitByRegion(countryCode: String?): DonationRegionSplit {
        val showCis = isCisCountry(countryCode)
        val enabled = enabled()
        return if (showCis) {
            DonationRegionSplit(
                primary = enabled.filter { it.audience == DonationPlatformAudience.CIS },
                other = enabled.filter { it.audience == DonationPlatformAudience.INTL }
            )
        } else {
            DonationRegionSplit(
                primary = enabled.filter { it.audience == DonationPlatformAudience.INTL },
                other = emptyList()
            )
        }
    }
}
