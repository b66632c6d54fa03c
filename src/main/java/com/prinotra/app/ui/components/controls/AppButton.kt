/*
 * Draws one line of text as either a flat TextButton or a filled Button, chosen by variant,
 * passing the same click handler, modifier, enabled flag and text style to whichever one is drawn.
 */
package com.prinotra.app.ui.components.controls

import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * A one-line text button — [variant] picks flat [AppButtonVariant.Text] vs filled.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
    variant: AppButtonVariant = AppButtonVariant.Text,
) {
    // Only the outer container differs between branches; the text content is identical in both.
    when (variant) {
        AppButtonVariant.Text -> TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
            AppText(text, style = textStyle)
        }
        AppButtonVariant.Filled -> Button(onClick = onClick, modifier = modifier, enabled = enabled) {
            AppText(text, style = textStyle)
        }
    }
}
