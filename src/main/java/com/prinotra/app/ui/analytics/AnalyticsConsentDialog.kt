/*
 * Asks the user to opt in to anonymous usage analytics in a modal dialog whose strings all come
 * from resolveText, given a key and an English fallback. Allow calls onAccept; Not now, or
 * dismissing the dialog, calls onDecline.
 */
package com.prinotra.app.ui.analytics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.controls.DialogAction
import com.prinotra.app.ui.components.controls.DialogActionButtons
import com.prinotra.app.ui.components.gestures.MouseSafeDialogWindowGuard

@Composable
fun AnalyticsConsentDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    resolveText: (String, String) -> String,
) {
    // Dismissal is wired to onDecline, so closing the dialog by back press or outside tap counts
    // as declining rather than leaving the choice pending.
    AlertDialog(
        onDismissRequest = onDecline,
        confirmButton = {
            DialogActionButtons(
                actions = listOf(
                    DialogAction(
                        label = resolveText("app.consent.analytics.decline", "Not now"),
                        onClick = onDecline,
                    ),
                    DialogAction(
                        label = resolveText("app.consent.analytics.accept", "Allow"),
                        onClick = onAccept,
                    ),
                ),
            )
        },
        title = {
            MouseSafeDialogWindowGuard()
            AppText(
                text = resolveText(
                    "app.consent.analytics.title",
                    "Share anonymous usage analytics?",
                ),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        },
        text = {
            AppText(
                text = resolveText(
                    "app.consent.analytics.body",
                    "We use Firebase Analytics (Google) for anonymous screen navigation only. " +
                        "Notification content is never sent. You can change this anytime in " +
                        "Settings → About app.",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}
