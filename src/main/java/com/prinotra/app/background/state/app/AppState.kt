/*
 * Snapshot of whether the notification listener is enabled, plus interception counts.
 */
package com.prinotra.app.background.state.app

data class AppState(
    val isListenerEnabled: Boolean,
    val stats: InterceptionStats
)
