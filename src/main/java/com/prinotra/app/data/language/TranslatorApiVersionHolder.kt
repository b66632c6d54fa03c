/*
 * Keeps one process-wide, observable flag for whether a translator API version mismatch blocks
 * remote translation. recordMismatch sets the blocked state. clearMismatchAfterSuccess resets it
 * to defaults. bootstrapFromHealthIfMismatch sets it from a health check. Collectors observe
 * state, and other callers poll isRemoteTranslationBlocked.
 */
package com.prinotra.app.data.language

import android.util.Log

import com.prinotra.shared.api.ApiAvailabilityReason
import com.prinotra.shared.api.ApiVersionNegotiation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TranslatorApiVersionHolder {

    private const val TAG = "TranslatorApiVersion"

    private val _state = MutableStateFlow(TranslatorApiVersionState())
    val state: StateFlow<TranslatorApiVersionState> = _state.asStateFlow()

    fun isRemoteTranslationBlocked(): Boolean = _state.value.isRemoteTranslationBlocked

    fun recordMismatch(reason: ApiAvailabilityReason, message: String?) {
        val next = TranslatorApiVersionState(
            isRemoteTranslationBlocked = true,
            unavailabilityReason = reason,
            message = message,
        )
        // An identical recorded block returns early, so the warning is not logged again.
        if (_state.value.isRemoteTranslationBlocked && _state.value == next) return
        _state.value = next
        Log.w(TAG, "Translator API mismatch: reason=$reason message=$message")
    }

    fun clearMismatchAfterSuccess() {
        // Only a set block is reset and logged, so routine successes stay quiet.
        if (!_state.value.isRemoteTranslationBlocked) return
        _state.value = TranslatorApiVersionState()
        Log.i(TAG, "Translator API mismatch cleared after successful response")
    }

    suspend fun bootstrapFromHealthIfMismatch() {
        val health = TranslatorHealthClient.fetchHealthOrNull() ?: return
        // Compares against the fixed client version "1.1"; a null health result has already
        // returned without changing state.
        val negotiation = ApiVersionNegotiation.evaluateTranslatorFromHealth("1.1", health)
        if (negotiation.isSyncBlocked) {
            // A blocked result with no reason leaves the state unchanged.
            recordMismatch(negotiation.reason ?: return, negotiation.message)
        }
    }
}
