/*
 * Holds a title and a text string, each defaulting when omitted.
 */
package com.prinotra.app.data.notifications.presets

data class ShippedTextFilterSpec(
    val title: String = "",
    val text: String = "",
)
