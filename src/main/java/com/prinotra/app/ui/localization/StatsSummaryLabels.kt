/*
 * Holds the localized time phrases, total label and separator that formatStatsLine combines.
 */
package com.prinotra.app.ui.localization

data class StatsSummaryLabels(
    val oneHourPhrase: String,
    val twentyFourHoursPhrase: String,
    val sevenDaysPhrase: String,
    val totalLabel: String,
    val segmentSeparator: String,
)
