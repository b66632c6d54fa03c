/*
 * Turns the time an unsupported broker API was first seen into a grace phase by comparing calendar
 * dates in a given zone, not elapsed hours, and maps a broker version state to a signal for the
 * grace record.
 */
package com.prinotra.app.data.exchange.shared

import com.prinotra.shared.api.ApiAvailabilityReason
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.ranges.coerceAtLeast

/** Computes the grace phase of an unsupported broker API from the calendar day it was first seen. */
object BrokerApiUnsupportedGrace {
    fun evaluate(
        firstSeenAtEpochMs: Long?,
        nowEpochMs: Long,
        zoneId: ZoneId,
        gracePeriodCalendarDays: Int,
    ): Phase {
        // No recorded sighting, or a zero or negative period, means no grace phase at all.
        if (firstSeenAtEpochMs == null || gracePeriodCalendarDays <= 0) return Phase.None

        val firstSeenDate = Instant.ofEpochMilli(firstSeenAtEpochMs).atZone(zoneId).toLocalDate()
        val todayDate = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId).toLocalDate()
        // With a 7-day period, a sighting at 23:50 and a check at 00:10 the next day give 1 day
        // since and 6 remaining; a clock earlier than the sighting counts as 0 days.
        val daysSinceFirstSeen = ChronoUnit.DAYS.between(firstSeenDate, todayDate).coerceAtLeast(0L)
        val daysRemaining = gracePeriodCalendarDays - daysSinceFirstSeen.toInt()

        return if (daysRemaining > 0) Phase.Grace(daysRemaining) else Phase.Expired
    }

    /** What the current broker API version state means for the grace record. */
    enum class Signal {
        VERSION_INCOMPATIBLE,
        CONNECTED,
        UNKNOWN;

        companion object {
            fun fromEnvelope(state: BrokerApiVersionState): Signal = when {
                // The reason is checked first; a blocked state with any other reason yields
                // UNKNOWN.
                state.unavailabilityReason == ApiAvailabilityReason.VERSION_INCOMPATIBLE -> VERSION_INCOMPATIBLE
                !state.isSyncBlocked -> CONNECTED
                else -> UNKNOWN
            }
        }
    }

    sealed interface Phase {
        data class Grace(val daysRemaining: Int) : Phase

        data object Expired : Phase

        data object None : Phase
    }
}
