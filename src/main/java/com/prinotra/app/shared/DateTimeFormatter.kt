package com.prinotra.app.shared

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Date and time texts of the GUI, in the app's selected language.
 */
object DateTimeFormatter {
    /**
     * A feed card's time: the time alone for today, the short date and time otherwise. A blank
     * locale code means the device's locale.
     */
    fun formatFeedTimestamp(epochMillis: Long, selectedLocaleCode: String): String {
        // Takes a language tag such as "de" or "pt-BR".
        val locale = selectedLocaleCode.takeIf { it.isNotBlank() }?.let(Locale::forLanguageTag) ?: Locale.getDefault()
        val zone = ZoneId.systemDefault()
        val time = Instant.ofEpochMilli(epochMillis).atZone(zone)
        // "Today" is judged in the system zone, so a time from late yesterday shows its date as
        // well.
        val formatter = if (time.toLocalDate() == LocalDate.now(zone)) {
            java.time.format.DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        } else {
            java.time.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
        }
        // The locale is applied on each call, so a language change takes effect on the next
        // format.
        return formatter.withLocale(locale).format(time)
    }
}
