/*
 * Declares four named outcomes used when comparing a linked behavior.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigLinkedBehaviorCompare {
    NONE,
    WOULD_ADD,
    EQUAL_NOOP,
    DIFF_ASK,
}
