/*
 * Closed set of four outcomes, so a when over it can be exhaustive without an else branch.
 */
package com.prinotra.app.data.linking

sealed class BrokerBootstrapResult {
    data object AlreadyRegistered : BrokerBootstrapResult()

    data object Registered : BrokerBootstrapResult()

    /**
     * Only Rejected and Error carry text.
     */
    data class Rejected(val reason: String) : BrokerBootstrapResult()

    data class Error(val message: String) : BrokerBootstrapResult()
}
