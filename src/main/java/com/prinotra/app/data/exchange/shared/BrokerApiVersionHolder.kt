/*
 * Holds the app-wide broker version state in a StateFlow that starts unblocked. recordMismatch
 * blocks sync, and clearMismatchAfterSuccess resets to the default state.
 * bootstrapFromHealthIfMismatch checks the health endpoint and records a mismatch when the result
 * blocks sync. Collectors see each replacement of the state value.
 */
package com.prinotra.app.data.exchange.shared

import android.util.Log
import com.prinotra.app.config.AppProperties
import com.prinotra.shared.api.ApiAvailabilityReason
import com.prinotra.shared.api.ApiVersionNegotiation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide broker API compatibility state for blocking sync on version mismatch. */
object BrokerApiVersionHolder {
    private const val TAG = "BrokerApiVersion"

    private val _state = MutableStateFlow(BrokerApiVersionState())
    val state: StateFlow<BrokerApiVersionState> = _state.asStateFlow()

    val isSyncBlocked: Boolean
        get() = _state.value.isSyncBlocked

    fun recordMismatch(
        reason: ApiAvailabilityReason,
        message: String?,
    ) {
        // An identical blocked state is not emitted or logged again, but a change in message alone
        // still replaces the state.
        if (_state.value.isSyncBlocked && _state.value.unavailabilityReason == reason && _state.value.message == message) {
            return
        }
        _state.value = BrokerApiVersionState(
            isSyncBlocked = true,
            unavailabilityReason = reason,
            message = message,
        )
        Log.w(TAG, "Broker API mismatch: reason=$reason message=$message")
    }

    fun clearMismatchAfterSuccess() {
        // Success while already unblocked does nothing, so routine successful responses cause no
        // emissions.
        if (!_state.value.isSyncBlocked) return
        _state.value = BrokerApiVersionState()
        Log.i(TAG, "Broker API mismatch cleared after successful response")
    }

    suspend fun bootstrapFromHealthIfMismatch() {
        // A failed health fetch returns early and leaves the state unchanged.
        val health =
            BrokerHealthClient.fetchHealthOrNull()
                ?: return
        val result =
            ApiVersionNegotiation.evaluateFromHealth(
                targetVersion = "1.0",
                expectedPathVersion = AppProperties.Shared.Api.Broker.PATH_PREFIX,
                health = health,
            )
        if (result.isSyncBlocked) {
            // A blocking result without a reason records nothing.
            val reason = result.reason ?: return
            recordMismatch(reason, result.message)
        }
    }
}
