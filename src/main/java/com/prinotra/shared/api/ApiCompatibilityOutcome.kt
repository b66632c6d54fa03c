/*
 * Lists the three possible outcomes of an API compatibility check.
 */
package com.prinotra.shared.api

enum class ApiCompatibilityOutcome {
    COMPATIBLE,
    VERSION_MISMATCH,
    INCONCLUSIVE,
}
