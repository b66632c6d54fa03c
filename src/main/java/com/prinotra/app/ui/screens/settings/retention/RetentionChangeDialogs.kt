/*
 * Shows a two-step confirmation for changing notification retention as Material 3 alert dialogs.
 * The caller owns all state: showFinalConfirmation picks the step and countdownSeconds drives the
 * wait display, while this composable only reports Cancel, Continue and Confirm through callbacks.
 * Every visible string goes through resolveText with a key and an English fallback, and
 * placeholders are then filled by formatLocalizedTemplate. The first step names the old and new
 * retention values and how many notifications would be removed. The second step repeats that count
 * and shows a countdown in both the message and the confirm label.
 */
package com.prinotra.app.ui.screens.settings.retention

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.controls.DialogAction
import com.prinotra.app.ui.components.controls.DialogActionButtons
import com.prinotra.app.ui.components.gestures.MouseSafeDialogWindowGuard
import com.prinotra.app.ui.localization.formatLocalizedTemplate

/**
 * selectedDays and pendingSelectionDays are rendered only through formatRetentionTitle, which uses
 * the same resolveText. pendingRemovalCount picks singular or plural wording. countdownSeconds
 * changes only the confirm label, its emphasis and the wait text here.
 */
@Composable
fun RetentionChangeDialogs(
    selectedDays: Long,
    pendingSelectionDays: Long,
    pendingRemovalCount: Int,
    showFinalConfirmation: Boolean,
    countdownSeconds: Int,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    onConfirm: () -> Unit,
    resolveText: (String, String) -> String,
) {
    // The two conditions are complementary, so exactly one dialog is composed at a time. Flipping
    // showFinalConfirmation replaces the first dialog with the second within a single
    // recomposition.
    if (!showFinalConfirmation) {
        // Dismissing by tapping outside or pressing back calls onCancel, the same as the Cancel
        // button, so the caller handles a single cancel path.
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                DialogActionButtons(
                    actions = listOf(
                        DialogAction(
                            label = resolveText(
                                "app.settings.retention.change.cancel_action",
                                "Cancel",
                            ),
                            onClick = onCancel,
                        ),
                        DialogAction(
                            label = resolveText(
                                "app.settings.retention.change.continue_action",
                                "Continue",
                            ),
                            onClick = onContinue,
                        ),
                    ),
                )
            },
            title = {
                MouseSafeDialogWindowGuard()
                AppText(
                    text = resolveText(
                        "app.settings.retention.change.confirm_title",
                        "Confirm retention change",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                AppText(
                    text = formatLocalizedTemplate(
                        when (pendingRemovalCount) {
                            // Only a count of exactly 1 takes the singular template. Zero and
                            // every other value fall to the plural one, so 0 reads "0
                            // notifications".
                            1 -> resolveText(
                                "app.settings.retention.change.confirm_message.singular_template",
                                "Changing retention from {oldValue} to {newValue} will remove {count} notification after apply. Continue?",
                            )

                            else -> resolveText(
                                "app.settings.retention.change.confirm_message.plural_template",
                                "Changing retention from {oldValue} to {newValue} will remove {count} notifications after apply. Continue?",
                            )
                        },
                        mapOf(
                            "oldValue" to formatRetentionTitle(
                                selectedDays,
                                resolveText,
                            ),
                            "newValue" to formatRetentionTitle(
                                pendingSelectionDays,
                                resolveText,
                            ),
                            "count" to pendingRemovalCount.toString(),
                        )
                    ),
                )
            },
        )
    }

    // The final step is reached only after the caller reacts to onContinue by setting
    // showFinalConfirmation. It is expected to supply a countdownSeconds that reaches 0 over time.
    if (showFinalConfirmation) {
        // Dismissal here also goes to onCancel, so backing out of the final step ends the flow
        // rather than returning to the first dialog.
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                val confirmLabel = when {
                    // Only a count of exactly 0 shows the plain "Confirm" label and marks the
                    // button as primary. Any other value shows the wait template instead, with
                    // formatCountdownSeconds output placed in {seconds}. For example, with 5
                    // seconds left, the label follows the "Confirm ({seconds}s)" pattern and is
                    // not primary.
                    countdownSeconds == 0 -> resolveText(
                        "app.settings.retention.change.confirm_action",
                        "Confirm",
                    )

                    else -> formatLocalizedTemplate(
                        resolveText(
                            "app.settings.retention.change.confirm_wait_template",
                            "Confirm ({seconds}s)",
                        ),
                        mapOf(
                            "seconds" to formatCountdownSeconds(countdownSeconds),
                        ),
                    )
                }
                DialogActionButtons(
                    actions = listOf(
                        DialogAction(
                            label = resolveText(
                                "app.settings.retention.change.cancel_action",
                                "Cancel",
                            ),
                            onClick = onCancel,
                        ),
                        DialogAction(
                            label = confirmLabel,
                            isPrimary = countdownSeconds == 0,
                            onClick = onConfirm,
                        ),
                    ),
                )
            },
            title = {
                MouseSafeDialogWindowGuard()
                AppText(
                    text = resolveText(
                        "app.settings.retention.change.final_title",
                        "Final confirmation",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                val countdownMessage = if (countdownSeconds > 0) {
                    // A positive count builds the wait sentence, which is then embedded as
                    // {countdownMessage} in the main message below. The text therefore updates
                    // each time the caller recomposes with a new count.
                    formatLocalizedTemplate(
                        resolveText(
                            "app.settings.retention.change.countdown_wait_template",
                            "Please wait {seconds}s before confirming. You can cancel at any time.",
                        ),
                        mapOf(
                            "seconds" to formatCountdownSeconds(countdownSeconds),
                        ),
                    )
                } else {
                    // At zero, the wait sentence becomes a ready prompt, matching the moment the
                    // confirm button switches to its primary "Confirm" label.
                    resolveText(
                        "app.settings.retention.change.countdown_ready",
                        "You can confirm now or cancel.",
                    )
                }
                AppText(
                    text = formatLocalizedTemplate(
                        when (pendingRemovalCount) {
                            // The same exactly-1 singular rule applies here. The fifteen-minute
                            // wording is fixed text in the templates and is not computed by this
                            // code. The blank line before {countdownMessage} comes from the
                            // literal "\n\n" in each fallback.
                            1 -> resolveText(
                                "app.settings.retention.change.final_message.singular_template",
                                "{count} notification will be deleted within the next 15 minutes.\n\n{countdownMessage}",
                            )

                            else -> resolveText(
                                "app.settings.retention.change.final_message.plural_template",
                                "{count} notifications will be deleted within the next 15 minutes.\n\n{countdownMessage}",
                            )
                        },
                        mapOf(
                            "count" to pendingRemovalCount.toString(),
                            "countdownMessage" to countdownMessage,
                        ),
                    ),
                )
            },
        )
    }
}
