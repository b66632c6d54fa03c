/*
 * Gathers device and network diagnostics for a support request, and decides whether the support
 * form can be sent. Sending needs a valid email and a message that is not blank after trimming.
 */
@file:JvmName("SupportRequestMetadataKt")

package com.prinotra.app.ui.screens.support

import android.content.Context
import android.os.Build
import android.util.Patterns
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.preferences.DeviceIdProvider

fun loadSupportRequestMetadata(context: Context): SupportRequestMetadata {
    // A missing network id becomes an empty string.
    val networkId = NetworkCredentialsRepository(context).getCurrentNetworkId().orEmpty()
    // Blank parts are dropped, so a blank model leaves just the manufacturer; if both are blank
    // the result is "Unknown".
    val deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Unknown" }
    return SupportRequestMetadata(
        networkIdDisplay = networkId,
        deviceId = DeviceIdProvider(context).getOrCreateDeviceId(),
        deviceModel = deviceModel,
        androidVersionDisplay = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    )
}

internal fun isValidSupportEmail(email: String): Boolean {
    val trimmed = email.trim()
    if (trimmed.isEmpty()) return false
    return Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()
}

internal fun isSupportFormSubmittable(email: String, message: String): Boolean =
    isValidSupportEmail(email) && message.trim().isNotEmpty()
