/*
 * Suspending contract for registering a network and running a smoke check; both calls report their
 * outcome as a BrokerBootstrapResult.
 */
package com.prinotra.app.data.linking

interface BrokerBootstrapClient {
    suspend fun registerNetwork(request: BrokerRegistrationRequest): BrokerBootstrapResult

    suspend fun smokeCheck(
        networkId: String,
        deviceId: String,
        signedEnvelopePayload: String,
    ): BrokerBootstrapResult
}
