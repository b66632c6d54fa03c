/*
 * Draws the retention screen only from values the caller passes in and reports every tap back
 * through callbacks. The option cards come from the app's configured list, and choosing one only
 * calls onDaysChanged. Whether a deletion warning follows is up to the caller, which shows the
 * dialogs by supplying pendingDeleteTargetDays. formatRetentionTitle builds the option labels.
 */
package com.prinotra.app.ui.screens.settings.retention

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.prinotra.app.config.AppProperties
import com.prinotra.app.ui.components.cards.BaseSelectionCard
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.formatLocalizedTemplate

/**
 * The retention options, the blinking message after a confirmed change, and the two-step dialogs
 * while a shorter period that removes notifications is pending. The caller owns all state.
 */
@Composable
fun RetentionSettingsContent(
    selectedDays: Long,
    pendingDeleteTargetDays: Long?,
    pendingDeleteCount: Int,
    showDeleteConfirmation: Boolean,
    deleteCountdown: Int,
    confirmationMessage: String?,
    confirmationBlinkCount: Int,
    onDaysChanged: (Long) -> Unit,
    onConfirmationDismiss: () -> Unit,
    onPreconfirmed: () -> Unit,
    onConfirmed: (Long) -> Unit,
    resolveText: (String, String) -> String,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        AppText(
            text = resolveText("app.settings.retention.title", "Retention"),
            style = MaterialTheme.typography.headlineSmall,
        )
        AppText(
            text = resolveText(
                "app.settings.retention.description",
                "Notifications older than the chosen period are deleted.",
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )
        // Options appear in ascending order, whatever order the configuration lists them in; a
        // card is selected only when its value equals selectedDays, so a value outside the list
        // leaves no card selected.
        AppProperties.Retention.VALID_OPTIONS.sorted().forEach { days ->
            BaseSelectionCard(
                title = formatRetentionTitle(days, resolveText),
                selected = days == selectedDays,
                onClick = { onDaysChanged(days) },
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        if (confirmationMessage != null) {
            // The blink count alternates the message between full opacity and 0.3: counts 0 and 2
            // draw it solid, counts 1 and 3 draw it faded, so the caller makes it blink by
            // incrementing the count.
            AppText(
                text = confirmationMessage,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.alpha(if (confirmationBlinkCount % 2 == 0) 1f else 0.3f),
            )
        }
    }

    // The dialogs sit after the Column, not inside it, and appear whenever a target period is
    // pending; showDeleteConfirmation is passed on as the flag for the final step.
    if (pendingDeleteTargetDays != null) {
        RetentionChangeDialogs(
            selectedDays = selectedDays,
            pendingSelectionDays = pendingDeleteTargetDays,
            pendingRemovalCount = pendingDeleteCount,
            showFinalConfirmation = showDeleteConfirmation,
            countdownSeconds = deleteCountdown,
            onCancel = onConfirmationDismiss,
            onContinue = onPreconfirmed,
            // The dialog keeps the confirm button clickable during the countdown; it only confirms
            // once the countdown has reached zero.
            onConfirm = { if (deleteCountdown == 0) onConfirmed(pendingDeleteTargetDays) },
            resolveText = resolveText,
        )
    }
}

/** "1 day", "7 days": the retention period as shown in the options and the dialogs. */
fun formatRetentionTitle(days: Long, resolveText: (String, String) -> String): String =
    formatLocalizedTemplate(
        if (days == 1L) {
            // Only exactly 1 takes the singular template; 0 and 7 both use the plural, giving "0
            // days" and "7 days" with {count} filled from days.toString().
            resolveText("app.settings.retention.option.singular_template", "{count} day")
        } else {
            resolveText("app.settings.retention.option.plural_template", "{count} days")
        },
        mapOf("count" to days.toString()),
    )

/**
 * Negative values are clamped, so a countdown that overshoots shows 0: -2 gives "0" and 5 gives
 * "5".
 */
fun formatCountdownSeconds(seconds: Int): String = seconds.coerceAtLeast(0).toString()
