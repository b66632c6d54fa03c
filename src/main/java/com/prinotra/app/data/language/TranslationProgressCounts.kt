/*
 * Counts keys by translation outcome; the counts are complete only when none are pending and none
 * failed.
 */
package com.prinotra.app.data.language

data class TranslationProgressCounts(
    val totalKeys: Int,
    val translatedKeys: Int,
    val failedKeys: Int,
    val pendingKeys: Int,
) {
    val isComplete: Boolean
        get() = pendingKeys == 0 && failedKeys == 0
}
