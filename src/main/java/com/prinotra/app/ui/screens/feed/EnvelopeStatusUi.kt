/*
 * Defines five UI status values; declaration order sets each ordinal.
 */
package com.prinotra.app.ui.screens.feed

enum class EnvelopeStatusUi {
    RECEIVED,
    PENDING,
    FAILED,
    OUTBOUNDED,
    REJECTED,
}
