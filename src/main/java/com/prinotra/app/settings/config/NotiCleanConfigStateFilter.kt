package com.prinotra.app.settings.config

/**
 * One state filter of a preset; the string fields may hold several values joined by the unit
 * separator.
 */
data class NotiCleanConfigStateFilter(
    val orIndex: Int = 0,
    val states: String = "",
    val keep: Boolean = false,
    val behaviors: String = "",
    val behaviorIds: String = "",
)
