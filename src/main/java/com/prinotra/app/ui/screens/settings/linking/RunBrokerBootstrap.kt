/*
 * Registers the linked network with the broker using a signed request, then sends a signed
 * smoke-check envelope once registration succeeds or was already done. Both calls use the same
 * device id and credentials. Each outcome writes either a text or null into the shared error state
 * that the caller passes in. Text comes from resolveText by key, with the English string as the
 * fallback. A signing failure at either stage returns early, so the broker call that would follow
 * it is never made.
 */
package com.prinotra.app.ui.screens.settings.linking

import android.content.Context
import androidx.compose.runtime.MutableState
import com.prinotra.app.data.linking.BrokerBootstrapResult
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.BrokerBootstrapClient
import com.prinotra.app.data.linking.createSignedBrokerRegistrationRequest
import com.prinotra.app.data.linking.createSignedBrokerSmokeEnvelope
import com.prinotra.app.preferences.DeviceIdProvider

internal suspend fun runBrokerBootstrap(
    context: Context,
    linkedCredentials: NetworkCredentials,
    resolveText: (key: String, fallback: String) -> String,
    brokerBootstrapClient: BrokerBootstrapClient,
    brokerBootstrapErrorMessage: MutableState<String?>
) {
    // The registration and the smoke check carry the device id that publish and poll use too.
    val deviceId = DeviceIdProvider(context).getOrCreateDeviceId()
    // The signing helper returns null when it cannot build the request; that case is reported here
    // before any broker call is made.
    val bootstrapRequest = createSignedBrokerRegistrationRequest(
        credentials = linkedCredentials,
        deviceId = deviceId
    )
    if (bootstrapRequest == null) {
        setBrokerBootstrapError(
            brokerBootstrapErrorMessage,
            resolveText(
                "app.settings.linking.bootstrap.error.signing",
                "Could not prepare secure broker registration on this device."
            )
        )
        return
    }
    // Registered and AlreadyRegistered are handled alike, so running this again for a network the
    // broker already knows still moves on to the smoke check.
    when (val bootstrapResult = brokerBootstrapClient.registerNetwork(bootstrapRequest)) {
        BrokerBootstrapResult.Registered,
        BrokerBootstrapResult.AlreadyRegistered -> {
            // Signed with the same credentials and device id as the registration, so the smoke
            // check tests the identity that was just registered.
            val smokeEnvelope = createSignedBrokerSmokeEnvelope(linkedCredentials, deviceId)
            if (smokeEnvelope == null) {
                setBrokerBootstrapError(
                    brokerBootstrapErrorMessage,
                    resolveText(
                        "app.settings.linking.bootstrap.error.smoke_signing",
                        "Could not prepare signed broker smoke-check payload."
                    )
                )
                return
            }
            // smokeCheck reports through the same result type; either success value sets the error
            // state to null and clears any earlier message.
            when (val smokeResult = brokerBootstrapClient.smokeCheck(
                networkId = linkedCredentials.networkId,
                deviceId = deviceId,
                signedEnvelopePayload = smokeEnvelope
            )) {
                BrokerBootstrapResult.Registered,
                BrokerBootstrapResult.AlreadyRegistered -> {
                    setBrokerBootstrapError(brokerBootstrapErrorMessage, null)
                }
                is BrokerBootstrapResult.Rejected -> {
                    // Trimming drops a reason made only of whitespace: a reason of "  bad sig "
                    // gives the base text plus " (bad sig)", while "   " gives the base text
                    // alone.
                    val smokeReason = smokeResult.reason.trim()
                    setBrokerBootstrapError(
                        brokerBootstrapErrorMessage,
                        buildString {
                            append(
                                resolveText(
                                    "app.settings.linking.bootstrap.error.smoke_rejected",
                                    "Broker rejected the smoke-check envelope."
                                )
                            )
                            if (smokeReason.isNotBlank()) {
                                append(" (")
                                append(smokeReason)
                                append(")")
                            }
                        }
                    )
                }
                is BrokerBootstrapResult.Error -> {
                    setBrokerBootstrapError(
                        brokerBootstrapErrorMessage,
                        resolveText(
                            "app.settings.linking.bootstrap.error.smoke_unavailable",
                            "Broker smoke-check service is not available yet."
                        )
                    )
                }
            }
        }
        is BrokerBootstrapResult.Rejected -> {
            // Formatted like the smoke rejection: the trimmed reason is added in parentheses only
            // when it is not blank.
            val reason = bootstrapResult.reason.trim()
            setBrokerBootstrapError(
                brokerBootstrapErrorMessage,
                buildString {
                    append(
                        resolveText(
                            "app.settings.linking.bootstrap.error.rejected",
                            "Broker rejected registration for this network."
                        )
                    )
                    if (reason.isNotBlank()) {
                        append(" (")
                        append(reason)
                        append(")")
                    }
                }
            )
        }
        is BrokerBootstrapResult.Error -> {
            setBrokerBootstrapError(brokerBootstrapErrorMessage, null)
        }
    }
}

// A null message clears any shown bootstrap error.
private fun setBrokerBootstrapError(state: MutableState<String?>, message: String?) {
    // Assigning to the MutableState makes any composable that reads it recompose with the new
    // message or with none.
    state.value = message
}
