/*
 * Picks the stripe color for a notification card from its device origin: local items use the
 * current theme's primary color, the other origins use fixed color resources.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.prinotra.app.R
import com.prinotra.app.data.notifications.rules.DeviceOrigin

@Composable
fun DeviceOrigin.stripeColor(): Color =
    when (this) {
        // Follows the active color scheme, so local stripes change with the theme.
        DeviceOrigin.LOCAL -> MaterialTheme.colorScheme.primary
        DeviceOrigin.EXTERNAL -> colorResource(R.color.notification_stripe_external)
        DeviceOrigin.NOTI_CLEAN -> colorResource(R.color.notification_stripe_noti_clean)
    }
