/*
 * Pairs received and failed counts as plain integers, with no defaults.
 */
package com.prinotra.app.data.notifications.storage

data class InboundLocalMetrics(
    val received: Int,
    val failed: Int,
)
