/*
 * Outcome of an entitlement fetch: the active entitlement, or an error message.
 */
package com.prinotra.app.data.linking

sealed interface EntitlementFetchResult {
    data class Success(val entitlement: ActiveEntitlement) : EntitlementFetchResult
    data class Error(val message: String) : EntitlementFetchResult
}
