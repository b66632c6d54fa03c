/*
 * Form fields sent by BrokerSupportClient.submit; networkId is sent only when non-blank.
 */
package com.prinotra.app.data.support

data class SupportSubmitPayload(
    val userEmail: String,
    val message: String,
    val networkId: String?,
    val deviceId: String,
    val appVersion: String,
    val deviceModel: String,
    val androidVersion: String,
)
