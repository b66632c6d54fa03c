package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

// Shows an app icon, or the app name's initial letter when there is no bitmap,
// pulsing and blinking while inviteBlink is set.
@Composable
private fun NotificationAppIcon(
    appName: String,
    iconBitmap: ImageBitmap?,
    accentColor: Color,
    isExpanded: Boolean,
    isActionMenuEnabled: Boolean,
    inviteBlink: Boolean = false,
    modifier: Modifier = Modifier,
    onActionMenuRequested: () -> Unit = {}
) {
    val sizeDp = if (isExpanded) 32.dp else 28.dp
    val shape = RoundedCornerShape(if (isExpanded) 10.dp else 8.dp)
    // The transition runs even when inviteBlink is false. Both animations share the same 360 ms
    // reversing tween, so they stay in step: scale grows 1 → 1.14 while alpha drops 1 → 0.62, and
    // one full pulse takes 720 ms.
    val transition = rememberInfiniteTransition(label = "appIconInviteBlink")
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 360, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "appIconInvitePulse"
    )
    val pulseAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.62f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 360, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "appIconInviteAlpha"
    )

    Box(
        modifier = modifier
            .graphicsLayer {
                // The pulse values are read inside the graphicsLayer block, so each frame only
                // updates the layer and does not recompose. The else branch resets to identity so
                // the icon never stays scaled or faded.
                if (inviteBlink) {
                    scaleX = pulseScale
                    scaleY = pulseScale
                    alpha = pulseAlpha
                } else {
                    scaleX = 1f
                    scaleY = 1f
                    alpha = 1f
                }
            }
            .pointerInput(isActionMenuEnabled) {
                // pointerInput is keyed on isActionMenuEnabled, so toggling it restarts this
                // detector.
                detectTapGestures(
                    onTap = {
                        if (isActionMenuEnabled) {
                            onActionMenuRequested()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.then(Modifier)
        ) {
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = if (isActionMenuEnabled) {
                        "$appName icon. Tap to open actions"
                    } else {
                        "$appName icon"
                    },
                    modifier = Modifier
                        .size(sizeDp)
                        .clip(shape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Trimming keeps leading spaces from giving a blank initial, so "  mail" shows
                // "M". An empty or all-space name falls back to "?".
                val initial = appName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                Box(
                    modifier = Modifier
                        .size(sizeDp)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initial,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
