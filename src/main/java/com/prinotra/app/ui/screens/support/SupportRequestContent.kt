/*
 * Lays out the support form. The e-mail text and every screenshot, sending and result flag come
 * from the caller, while the message text is kept here. The send button passes the trimmed e-mail
 * and message to onSubmit, and the caller reports the outcome back through isSending, sendError
 * and sendSuccess. The screenshot buttons lock while a send or a screenshot preparation is
 * running, and the device details block is built from metadata plus appVersionDisplay.
 */
package com.prinotra.app.ui.screens.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppButtonVariant
import com.prinotra.app.ui.components.controls.AppText

/**
 * The support form: e-mail, message and an optional screenshot, with the device details that go
 * along. Sending is possible once the e-mail is valid and the message is not blank.
 */
@Composable
internal fun SupportRequestContent(
    metadata: SupportRequestMetadata,
    appVersionDisplay: String,
    userEmail: String,
    resolve: (String, String) -> String,
    hasScreenshot: Boolean,
    isPreparingScreenshot: Boolean,
    screenshotError: String?,
    isSending: Boolean,
    sendError: String?,
    sendSuccess: Boolean,
    onPickScreenshot: () -> Unit,
    onRemoveScreenshot: () -> Unit,
    onEmailChange: (String) -> Unit,
    onSubmit: (email: String, description: String) -> Unit,
    onOpenZammadAgain: () -> Unit,
) {
    // Kept with rememberSaveable so the typed message survives configuration changes such as
    // rotation; nothing in this composable clears it after a successful send.
    var description by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(resolve("app.support.title", "Support request"), style = MaterialTheme.typography.titleLarge)
        // The field is flagged only once something is typed and isValidSupportEmail rejects it, so
        // an empty field shows no error.
        OutlinedTextField(
            value = userEmail,
            onValueChange = onEmailChange,
            label = { AppText(resolve("app.support.email.label", "Your e-mail")) },
            isError = userEmail.isNotBlank() && !isValidSupportEmail(userEmail),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { AppText(resolve("app.support.message.label", "Message")) },
            minLines = 4,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking is blocked while sending or preparing, so a new picture can't replace one
            // that is still being prepared or sent; the remove button below is blocked only while
            // sending.
            AppButton(
                if (hasScreenshot) resolve("app.support.screenshot.replace", "Replace screenshot")
                else resolve("app.support.screenshot.add", "Add screenshot"),
                onPickScreenshot,
                enabled = !isSending && !isPreparingScreenshot,
            )
            if (hasScreenshot) {
                AppButton(resolve("app.support.screenshot.remove", "Remove screenshot"), onRemoveScreenshot, enabled = !isSending)
            }
        }
        if (isPreparingScreenshot) AppText(resolve("app.support.screenshot.preparing", "Preparing screenshot…"))
        screenshotError?.let { AppText(it, color = MaterialTheme.colorScheme.error) }

        // One "Label: value" line per detail, joined with newlines; the network line is added only
        // when networkIdDisplay is not blank.
        AppText(
            listOf(
                resolve("app.support.meta.app_version", "App version") + ": " + appVersionDisplay,
                resolve("app.support.meta.device", "Device") + ": " + metadata.deviceModel,
                resolve("app.support.meta.android", "System") + ": " + metadata.androidVersionDisplay,
                resolve("app.support.meta.device_id", "Device id") + ": " + metadata.deviceId,
            ).plus(
                listOfNotNull(
                    metadata.networkIdDisplay.takeIf { it.isNotBlank() }
                        ?.let { resolve("app.support.meta.network_id", "Network") + ": " + it }
                )
            ).joinToString("\n"),
            style = MaterialTheme.typography.bodySmall,
        )

        AppButton(
            if (isSending) resolve("app.support.sending", "Sending…") else resolve("app.support.send", "Send"),
            { onSubmit(userEmail.trim(), description.trim()) },
            enabled = !isSending && !isPreparingScreenshot && isSupportFormSubmittable(userEmail, description),
            variant = AppButtonVariant.Filled,
        )
        sendError?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
        if (sendSuccess) {
            AppText(resolve("app.support.sent", "Your request was sent. We will answer by e-mail."))
        }
        // Not tied to any of the send or screenshot flags; it only calls onOpenZammadAgain.
        AppButton(resolve("app.support.open_page", "Open the support page"), onOpenZammadAgain)
    }
}
