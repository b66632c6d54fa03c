package com.prinotra.app.ui.screens.settings.linking

/** What the linking screen shows of the network's entitlement (subscription). */
data class EntitlementUiState(
    val isLoading: Boolean = false,
    val isErrorVisible: Boolean = false,
    val isRenewing: Boolean = false,
    val expiresAt: Long? = null,
    val deviceCount: Int? = null,
    val infoMessage: String? = null,
    val errorMessage: String? = null,
)
