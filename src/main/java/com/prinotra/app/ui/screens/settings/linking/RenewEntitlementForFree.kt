/*
 * Renews the free entitlement for one network and reflects progress in a shared Compose state.
 * Invoking first marks renewal in progress and clears the old error, then suspends on the broker
 * client until a result arrives.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.linking.BrokerEntitlementClient
import com.prinotra.app.data.linking.EntitlementFetchResult

internal class RenewEntitlementForFree(
    private val brokerEntitlementClient: BrokerEntitlementClient,
    private val networkId: String,
    private val entitlementUiState: MutableState<EntitlementUiState>,
) {
    suspend operator fun invoke() {
        entitlementUiState.value = entitlementUiState.value.copy(
            isRenewing = true,
            errorMessage = null,
        )
        // On success a new EntitlementUiState replaces the whole value, so unpassed fields take
        // constructor defaults; on error the value is read again after the suspend, keeping other
        // fields and setting the message.
        entitlementUiState.value = when (val result = brokerEntitlementClient.renewFreeEntitlement(networkId)) {
            is EntitlementFetchResult.Success -> EntitlementUiState(
                isLoading = false,
                isRenewing = false,
                expiresAt = result.entitlement.expiresAt,
                deviceCount = result.entitlement.deviceCount,
            )

            is EntitlementFetchResult.Error -> entitlementUiState.value.copy(
                isRenewing = false,
                errorMessage = result.message,
            )
        }
    }
}
