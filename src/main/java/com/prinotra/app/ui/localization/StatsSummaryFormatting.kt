/*
 * Builds a one-line summary of counts for the last hour, day and week plus a total. resolveLabels
 * fetches the phrases and separator through the caller's resolveText, and formatStatsLine combines
 * those labels with the four counts. The three time phrases are first shrunk to short tokens:
 * whitespace is stripped, the leading bucket number is removed, and the shortest unit prefix is
 * kept that leaves the week unit distinct. Each segment is then filled through
 * formatLocalizedTemplate, and the segments are joined with a normalized separator.
 */
package com.prinotra.app.ui.localization

object StatsSummaryFormatting {
    private const val TIME_SEGMENT_TEMPLATE = "{label}: {value}"
    private const val TOTAL_SEGMENT_TEMPLATE = "{label}: {value}"
    /** Leading numbers of the hour, day and week phrases, in output order. */
    private val BUCKET_NUMBERS = listOf("1", "24", "7")

    /**
     * Each key is passed with an English default as the second argument, for resolveText to use as
     * its fallback.
     */
    fun resolveLabels(
        resolveText: (String, String) -> String,
    ): StatsSummaryLabels {
        return StatsSummaryLabels(
            oneHourPhrase = resolveText(
                KEY_ONE_HOUR_PHRASE,
                "1 hour",
            ),
            twentyFourHoursPhrase = resolveText(
                KEY_TWENTY_FOUR_HOURS_PHRASE,
                "24 hours",
            ),
            sevenDaysPhrase = resolveText(
                KEY_SEVEN_DAYS_PHRASE,
                "7 days",
            ),
            totalLabel = resolveText(
                KEY_UNIT_TOTAL,
                "Total",
            ),
            segmentSeparator = resolveText(
                KEY_SEGMENT_SEPARATOR,
                ", ",
            ),
        )
    }

    fun formatStatsLine(
        labels: StatsSummaryLabels,
        lastHour: Int,
        lastDay: Int,
        lastWeek: Int,
        total: Int,
    ): String {
        val separator = normalizeSegmentSeparator(labels.segmentSeparator)
        // With the default phrases, "1 hour", "24 hours" and "7 days" become "1h", "24h" and "7d",
        // so the line reads "1h: 3, 24h: 10, 7d: 40, Total: 95".
        val compactPhrases = distinctCompactLabels(
            listOf(labels.oneHourPhrase, labels.twentyFourHoursPhrase, labels.sevenDaysPhrase),
        )
        // Segments always appear in the order hour, day, week, total.
        return listOf(
            formatSegment(TIME_SEGMENT_TEMPLATE, compactPhrases[0], lastHour),
            formatSegment(TIME_SEGMENT_TEMPLATE, compactPhrases[1], lastDay),
            formatSegment(TIME_SEGMENT_TEMPLATE, compactPhrases[2], lastWeek),
            formatSegment(
                TOTAL_SEGMENT_TEMPLATE,
                mapOf("label" to labels.totalLabel, "value" to total.toString()),
            ),
        ).joinToString(separator)
    }

    /**
     * Trimming drops surrounding spaces, so " | " becomes "|" and ";" stays ";". A bare comma, or
     * nothing, becomes ", ", and a comma without a following space gains one, so ",;" becomes ",
     * ;".
     */
    internal fun normalizeSegmentSeparator(separator: String): String {
        val trimmed = separator.trim()
        return when {
            trimmed.isEmpty() -> ", "
            trimmed == "," -> ", "
            trimmed.contains(", ") -> trimmed
            ',' in trimmed -> trimmed.replace(",", ", ")
            else -> trimmed
        }
    }

    internal fun distinctCompactLabels(translatedPhrases: List<String>): List<String> {
        // Throws IllegalArgumentException unless exactly three phrases are given, one per bucket.
        require(translatedPhrases.size == BUCKET_NUMBERS.size) {
            "Expected ${BUCKET_NUMBERS.size} translated bucket phrases"
        }
        val compacted = translatedPhrases.map { compactPhrase(it) }
        // If every phrase is whitespace only, the phrases are returned untouched rather than
        // reduced to bare numbers.
        if (compacted.all { it.isEmpty() }) {
            return translatedPhrases
        }
        val suffixes = compacted.mapIndexed { index, phrase ->
            unitSuffix(phrase, BUCKET_NUMBERS[index])
        }
        // The two hour buckets may share a unit; the week unit must differ from both.
        val hourUnit = unitPrefixUntilDistinct(suffixes[0], emptySet())
        val dayUnit = unitPrefixUntilDistinct(suffixes[1], emptySet())
        // The week unit grows until it differs from both hour units. For example, the suffixes
        // "hours", "hours" and "hours" give "h", "h" and "ho".
        val weekUnit = unitPrefixUntilDistinct(suffixes[2], setOf(hourUnit, dayUnit))
        // The ASCII bucket number is always prepended, even when the translated phrase did not
        // start with it.
        return listOf(
            BUCKET_NUMBERS[0] + hourUnit,
            BUCKET_NUMBERS[1] + dayUnit,
            BUCKET_NUMBERS[2] + weekUnit,
        )
    }

    internal fun compactPhrase(text: String): String =
        text.filterNot { it.isWhitespace() }

    /**
     * The number is removed only when it is at the very start, so "Hour1" keeps its whole text as
     * the unit.
     */
    internal fun unitSuffix(compactPhrase: String, bucketNumber: String): String {
        return if (compactPhrase.startsWith(bucketNumber)) {
            compactPhrase.drop(bucketNumber.length)
        } else {
            compactPhrase
        }
    }

    /**
     * Returns the shortest prefix of the suffix that is not in the forbidden set. An empty suffix
     * gives "".
     */
    internal fun unitPrefixUntilDistinct(unitSuffix: String, forbiddenSameAs: Set<String>): String {
        if (unitSuffix.isEmpty()) return ""
        for (end in 1..unitSuffix.length) {
            val prefix = unitSuffix.take(end)
            if (prefix !in forbiddenSameAs) {
                return prefix
            }
        }
        // Reached only when every prefix is forbidden. For example, "h" with {"h"} returns "h"
        // even though it collides.
        return unitSuffix
    }

    /**
     * The count is converted to a string and paired with the "label" and "value" placeholder
     * names.
     */
    private fun formatSegment(template: String, label: String, value: Int): String {
        return formatSegment(
            template = template,
            replacements = mapOf("label" to label, "value" to value.toString()),
        )
    }

    private fun formatSegment(
        template: String,
        replacements: Map<String, String>,
    ): String {
        return formatLocalizedTemplate(
            template = template,
            replacements = replacements,
        )
    }

    private const val KEY_ONE_HOUR_PHRASE = "app.home.notifications.summary.stats.one_hour_phrase"
    private const val KEY_TWENTY_FOUR_HOURS_PHRASE = "app.home.notifications.summary.stats.twenty_four_hours_phrase"
    private const val KEY_SEVEN_DAYS_PHRASE = "app.home.notifications.summary.stats.seven_days_phrase"
    private const val KEY_UNIT_TOTAL = "app.home.notifications.summary.unit.total"
    private const val KEY_SEGMENT_SEPARATOR = "app.home.notifications.summary.stats.segment_separator"
}
