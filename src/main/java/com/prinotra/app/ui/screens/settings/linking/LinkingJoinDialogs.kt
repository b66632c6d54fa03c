/*
 * Shows a modal dialog where the user types or pastes link text and then confirms or cancels. The
 * dialog holds no state of its own: the caller supplies whether it is visible, the current text
 * and the messages, and receives every edit and button press through callbacks. The field displays
 * only the manualPayload passed in, so typed changes appear only once the caller stores them and
 * recomposes. Every visible label goes through resolveText with a key and an English fallback.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.controls.DialogAction
import com.prinotra.app.ui.components.controls.DialogActionButtons
import com.prinotra.app.ui.components.gestures.MouseSafeDialogWindowGuard

@Composable
fun LinkingJoinDialogs(
    showManualJoinDialog: Boolean,
    manualPayload: String,
    joinErrorMessage: String?,
    joinInfoMessage: String?,
    onManualPayloadChange: (String) -> Unit,
    onPasteIntoManualPayload: () -> Unit,
    onCopyManualPayload: () -> Unit,
    onDismissManualJoinDialog: () -> Unit,
    onConfirmManualJoin: () -> Unit,
    resolveText: (String, String) -> String
) {
    // When the flag is false nothing is composed. Confirming does not hide the dialog, so the
    // caller must clear the flag itself to close it.
    if (showManualJoinDialog) {
        // Back presses, taps outside the dialog and the Cancel action all call
        // onDismissManualJoinDialog, so the caller has a single close path to handle.
        AlertDialog(
            onDismissRequest = onDismissManualJoinDialog,
            confirmButton = {
                DialogActionButtons(
                    actions = listOf(
                        DialogAction(
                            label = resolveText(
                                "app.settings.linking.forget.dialog.cancel_action",
                                "Cancel"
                            ),
                            onClick = onDismissManualJoinDialog
                        ),
                        DialogAction(
                            label = resolveText(
                                "app.settings.linking.join.dialog.confirm_action",
                                "Continue"
                            ),
                            onClick = onConfirmManualJoin
                        )
                    )
                )
            },
            title = {
                MouseSafeDialogWindowGuard()
                AppText(
                    text = resolveText(
                        "app.settings.linking.join.dialog.title",
                        "Process link text"
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            },
            text = {
                OutlinedTextField(
                    value = manualPayload,
                    onValueChange = onManualPayloadChange,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 5,
                    label = {
                        AppText(
                            text = resolveText(
                                "app.settings.linking.join.dialog.payload_label",
                                "Link text"
                            )
                        )
                    },
                    trailingIcon = {
                        Row {
                            // The paste callback takes no argument and changes nothing here.
                            // Pasted text shows in the field only after the caller updates
                            // manualPayload.
                            IconButton(
                                onClick = onPasteIntoManualPayload
                            ) {
                                // The resolved contentDescription is what accessibility services
                                // read for this icon-only button, since it has no visible label.
                                Icon(
                                    imageVector = Icons.Filled.ContentPaste,
                                    contentDescription = resolveText(
                                        "app.settings.linking.join.dialog.paste_action",
                                        "Paste from clipboard"
                                    )
                                )
                            }
                            // The copy callback is given no text, so it must read the payload from
                            // the caller's own state rather than from this field.
                            IconButton(
                                onClick = onCopyManualPayload
                            ) {
                                // The resolved description labels this icon for screen readers,
                                // the same way as the paste icon.
                                Icon(
                                    imageVector = Icons.Filled.ContentCopy,
                                    contentDescription = resolveText(
                                        "app.settings.linking.join.dialog.copy_action",
                                        "Copy to clipboard"
                                    )
                                )
                            }
                        }
                    },
                    supportingText = {
                        // An error message takes precedence over an info message
                        val message = joinErrorMessage ?: joinInfoMessage
                        if (message != null) {
                            // With an error "A" and info "B" only "A" is shown. With info "B"
                            // alone, "B" is shown. When both are null the supporting slot stays
                            // empty.
                            AppText(text = message)
                        }
                    }
                )
            }
        )
    }
}
