/*
 * Implements BrokerBootstrapClient without any network access: both calls ignore their arguments
 * and return BrokerBootstrapResult.Error with a fixed message, so callers must handle the error
 * branch.
 */
package com.prinotra.app.data.linking

/**
 * Placeholder client that reports the broker endpoints as unavailable.
 */
class PlaceholderBrokerBootstrapClient : BrokerBootstrapClient {
    override suspend fun registerNetwork(request: BrokerRegistrationRequest): BrokerBootstrapResult {
        return BrokerBootstrapResult.Error(
            "Broker bootstrap registration endpoint is not available yet.",
        )
    }

    override suspend fun smokeCheck(
        networkId: String,
        deviceId: String,
        signedEnvelopePayload: String,
    ): BrokerBootstrapResult {
        return BrokerBootstrapResult.Error("Broker smoke-check endpoint is not available yet.")
    }
}
