package com.prinotra.app.ui.screens.feed

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun NotificationInlineActionButton(
    label: String,
    icon: ImageVector,
    crossedIcon: Boolean = false,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null
) {
    // Read here because the Canvas draw scope below cannot read MaterialTheme.
    val crossedIconColor = MaterialTheme.colorScheme.error
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Drives the slight fade of the button while it is held down
    val pressDarken = remember { Animatable(0f) }
    // Clip comes before background so the surface fill is circular.
    val baseModifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surface)
    // Plain clickable when there is no long press; otherwise pressDarken is the only press
    // feedback.
    val buttonModifier = if (onLongPress == null) {
        Modifier.clickable(onClick = onClick)
    } else {
        // Keyed on both callbacks so the gesture detector restarts with new lambdas instead of
        // calling stale ones.
        Modifier.pointerInput(onClick, onLongPress) {
            detectTapGestures(
                onPress = {
                    scope.launch { pressDarken.animateTo(1f) }
                    tryAwaitRelease()
                    scope.launch { pressDarken.animateTo(0f) }
                },
                onTap = { onClick() },
                onLongPress = {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onLongPress()
                }
            )
        }
    }

    // Reading pressDarken inside the graphicsLayer block updates alpha without recomposing; fully
    // pressed gives 1 - 0.15 = 0.85.
    Box(
        modifier = baseModifier
            .then(buttonModifier)
            .graphicsLayer { alpha = 1f - pressDarken.value * 0.15f },
        contentAlignment = Alignment.Center
    ) {
        // Icon and Canvas share 18dp and centering, so the strike lies over the icon.
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp)
            )
            if (crossedIcon) {
                // Diagonal strike-through from bottom-left to top-right
                Canvas(modifier = Modifier.size(18.dp)) {
                    // On the 18dp canvas this runs from (2.7, 15.3)dp to (15.3, 2.7)dp.
                    drawLine(
                        color = crossedIconColor,
                        start = Offset(size.width * 0.15f, size.height * 0.85f),
                        end = Offset(size.width * 0.85f, size.height * 0.15f),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }
}
