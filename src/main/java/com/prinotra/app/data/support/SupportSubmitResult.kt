/*
 * Outcome of submit; Failure holds an error message and whether to retry.
 */
package com.prinotra.app.data.support

sealed class SupportSubmitResult {
    data object Success : SupportSubmitResult()

    data class Failure(
        val message: String,
        val isRetryable: Boolean,
    ) : SupportSubmitResult()
}
