/*
 * Renders a two-step confirmation flow for forgetting a linked network. Caller-owned flags decide
 * which dialog shows, and a caller-owned countdown gates the final step. Every label and message
 * comes from resolveText, which gets a key and the English default text. Templated strings have
 * their {seconds} placeholder filled through formatLocalizedTemplate. Dismissing either dialog or
 * pressing Cancel calls onCancel, Continue calls onContinue, and the final confirm button calls
 * onConfirm. The shown code holds no state, so the caller must flip the flags and lower
 * countdownSeconds itself.
 */
package com.prinotra.app.ui.screens.settings.linking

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
 * Keeps no state of its own, so visibility and countdown changes take effect only when the caller
 * recomposes with new arguments. The same Cancel key and the same onCancel callback are shared by
 * both dialogs.
 */
@Composable
fun LinkingForgetDialogs(
    showFirstConfirmation: Boolean,
    showFinalConfirmation: Boolean,
    countdownSeconds: Int,
    onCancel: () -> Unit,
    onContinue: () -> Unit,
    onConfirm: () -> Unit,
    resolveText: (String, String) -> String,
) {
    // The !showFinalConfirmation check keeps the two dialogs from stacking. If the caller raises
    // the final flag without clearing the first one, only the final dialog appears.
    if (showFirstConfirmation && !showFinalConfirmation) {
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                DialogActionButtons(
                    actions = listOf(
                        DialogAction(
                            label = resolveText("app.settings.linking.forget.dialog.cancel_action", "Cancel"),
                            onClick = onCancel,
                        ),
                        DialogAction(
                            label = resolveText("app.settings.linking.forget.dialog1.continue_action", "Continue"),
                            onClick = onContinue,
                        ),
                    ),
                )
            },
            title = {
                MouseSafeDialogWindowGuard()
                AppText(
                    text = resolveText("app.settings.linking.forget.dialog1.title", "Forget network?"),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                AppText(
                    resolveText(
                        "app.settings.linking.forget.dialog1.message",
                        "Removing this device from the network will stop notification syncing. If another device still belongs to this network, this device can be joined again later. If no devices remain, the network is lost and the action cannot be undone.",
                    )
                )
            },
        )
    }

    // Not gated on showFirstConfirmation, so the final dialog shows whenever its own flag is set,
    // whatever the first flag holds.
    if (showFinalConfirmation) {
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = {
                DialogActionButtons(
                    actions = listOf(
                        DialogAction(
                            label = resolveText("app.settings.linking.forget.dialog.cancel_action", "Cancel"),
                            onClick = onCancel,
                        ),
                        DialogAction(
                            label = if (countdownSeconds == 0) {
                                // Only a count of exactly zero selects this plain label. Every
                                // other value falls through to the template showing the remaining
                                // seconds.
                                resolveText("app.settings.linking.forget.dialog2.confirm_action", "Forget network")
                            } else {
                                // With countdownSeconds = 5 and the default text, the label
                                // becomes "Forget network (5s)".
                                formatLocalizedTemplate(
                                    template = resolveText(
                                        "app.settings.linking.forget.dialog2.confirm_wait_template",
                                        "Forget network ({seconds}s)",
                                    ),
                                    replacements = mapOf("seconds" to countdownSeconds.toString()),
                                )
                            },
                            onClick = onConfirm,
                            // Confirming is only possible once the countdown has reached zero.
                            enabled = countdownSeconds == 0,
                        ),
                    ),
                )
            },
            title = {
                MouseSafeDialogWindowGuard()
                AppText(
                    text = resolveText("app.settings.linking.forget.dialog2.title", "Final confirmation"),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            },
            text = {
                val countdownMessage = if (countdownSeconds > 0) {
                    // Used only for positive counts. With 3 seconds left, the default text reads
                    // "Please wait 3s before confirming.", and it is appended below the main
                    // message after a blank line.
                    formatLocalizedTemplate(
                        template = resolveText(
                            "app.settings.linking.forget.dialog2.countdown_wait_template",
                            "Please wait {seconds}s before confirming.",
                        ),
                        replacements = mapOf("seconds" to countdownSeconds.toString()),
                    )
                } else {
                    // Reached when countdownSeconds is zero or below, replacing the wait line
                    // under the main message.
                    resolveText(
                        "app.settings.linking.forget.dialog2.countdown_ready",
                        "You can now confirm or cancel.",
                    )
                }
                AppText(
                    text = resolveText(
                        "app.settings.linking.forget.dialog2.message",
                        "All network credentials will be removed from this device. If another device still belongs to this network, this device can be joined again later. If no devices remain, the network is lost and the action cannot be undone.",
                    ) + "\n\n$countdownMessage",
                )
            },
        )
    }
}
