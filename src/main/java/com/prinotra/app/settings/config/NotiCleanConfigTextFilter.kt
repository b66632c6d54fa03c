package com.prinotra.app.settings.config

/**
 * One text filter of a preset; orIndex groups filters combined with OR.
 */
data class NotiCleanConfigTextFilter(
    val orIndex: Int = 0,
    val title: String = "",
    val text: String = "",
)
