/*
 * A plain data holder for the diagnostic strings attached to a support request.
 */
package com.prinotra.app.ui.screens.support

data class SupportRequestMetadata(
    val networkIdDisplay: String,
    val deviceId: String,
    val deviceModel: String,
    val androidVersionDisplay: String
)
