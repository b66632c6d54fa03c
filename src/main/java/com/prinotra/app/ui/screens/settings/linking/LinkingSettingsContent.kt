/*
 * Renders the linking page entirely from its parameters. The caller owns the credentials, the
 * wizard step, the payloads and the messages, and every button only calls a callback. The status
 * message and the broker and join errors sit above whatever the current step shows. A null step is
 * treated like None: without credentials the page offers create and join, and with credentials it
 * shows LinkedNetwork. The two show steps hand their payload to PayloadCode, which draws a ZXing
 * QR code next to the selectable text and a copy button, while the two receive steps share one
 * layout with scan and paste.
 */
package com.prinotra.app.ui.screens.settings.linking

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppButtonVariant
import com.prinotra.app.ui.components.controls.AppText
import java.text.DateFormat
import java.util.Date

/**
 * The linking page: without a network it offers to create or join one; with one it shows the
 * network, its entitlement, adding a device, the device name and forgetting. The wizard steps
 * show a payload (QR and text) or take one (scan or paste).
 */
@Composable
internal fun LinkingSettingsContent(
    credentials: NetworkCredentials?,
    wizardStep: LinkingWizardStep?,
    joinRequestPayload: String?,
    completionPayload: String?,
    resolveText: (String, String) -> String,
    brokerBootstrapErrorMessage: String?,
    linkingStatusMessage: String?,
    debugUndoSecondsLeft: Int?,
    onUndoDebugNetworkId: () -> Unit,
    entitlement: EntitlementUiState,
    onRenewEntitlement: () -> Unit,
    onCreateNetwork: () -> Unit,
    onStartCompleteJoin: () -> Unit,
    onStartJoin: () -> Unit,
    onLeaveWizard: () -> Unit,
    onContinueToCompletionScan: () -> Unit,
    onStartScan: () -> Unit,
    onPasteFromClipboard: () -> Unit,
    onCompletionHandedOver: () -> Unit,
    joinErrorMessage: String?,
    onForget: () -> Unit,
    includeDeviceName: Boolean,
    outboundDeviceName: String,
    onIncludeDeviceNameChange: (Boolean) -> Unit,
    onOutboundDeviceNameChange: (String) -> Unit,
    onUseSystemDeviceName: () -> Unit,
    onDebugNetworkIdChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(resolveText("app.settings.linking.title", "Linked devices"), style = MaterialTheme.typography.titleLarge)
        // These messages appear in every wizard step, above the step's own content.
        linkingStatusMessage?.let { AppText(it) }
        brokerBootstrapErrorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
        joinErrorMessage?.let { AppText(it, color = MaterialTheme.colorScheme.error) }

        // A null step falls into the same branch as LinkingWizardStep.None.
        when (wizardStep) {
            LinkingWizardStep.JoinShowRequest -> {
                AppText(
                    resolveText(
                        "app.settings.linking.join.show_request",
                        "Show this code to a device that is already linked: scan it there, or copy it and paste it there."
                    )
                )
                // A null payload becomes "". PayloadCode then draws no QR code but still shows an
                // empty text and a copy button.
                PayloadCode(joinRequestPayload.orEmpty(), resolveText)
                AppButton(
                    resolveText("app.settings.linking.join.continue", "Continue to the completion code"),
                    onContinueToCompletionScan,
                    variant = AppButtonVariant.Filled
                )
                AppButton(resolveText("app.settings.linking.wizard.cancel", "Cancel"), onLeaveWizard)
            }

            // Both receive steps use the same scan and paste callbacks, and only the instruction
            // text depends on the step.
            LinkingWizardStep.JoinReceiveCompletion, LinkingWizardStep.CompleteReceiveRequest -> {
                AppText(
                    if (wizardStep == LinkingWizardStep.JoinReceiveCompletion) {
                        resolveText("app.settings.linking.join.receive_completion", "Scan or paste the completion code shown on the linked device.")
                    } else {
                        resolveText("app.settings.linking.complete.receive_request", "Scan or paste the join code shown on the new device.")
                    }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppButton(resolveText("app.settings.linking.wizard.scan", "Scan"), onStartScan, variant = AppButtonVariant.Filled)
                    AppButton(resolveText("app.settings.linking.wizard.paste", "Paste"), onPasteFromClipboard, variant = AppButtonVariant.Filled)
                }
                AppButton(resolveText("app.settings.linking.wizard.cancel", "Cancel"), onLeaveWizard)
            }

            // This step has no Cancel button. Done is the only way to leave it.
            LinkingWizardStep.CompleteShowCompletion -> {
                AppText(
                    resolveText(
                        "app.settings.linking.complete.show_completion",
                        "Show this completion code to the new device: scan it there, or copy it and paste it there."
                    )
                )
                PayloadCode(completionPayload.orEmpty(), resolveText)
                AppButton(
                    resolveText("app.settings.linking.complete.handed_over", "Done"),
                    onCompletionHandedOver,
                    variant = AppButtonVariant.Filled
                )
            }

            // No credentials means the device is unlinked, so only create and join are offered.
            LinkingWizardStep.None, null -> if (credentials == null) {
                AppText(resolveText("app.settings.linking.unlinked", "This device is not linked to a network."))
                AppButton(
                    resolveText("app.settings.linking.create_network", "Create a new network"),
                    onCreateNetwork,
                    variant = AppButtonVariant.Filled
                )
                AppButton(
                    resolveText("app.settings.linking.join_network", "Join an existing network"),
                    onStartJoin,
                    variant = AppButtonVariant.Filled
                )
            } else {
                // The arguments are positional, so they must stay in LinkedNetwork's parameter
                // order.
                LinkedNetwork(
                    credentials, resolveText, debugUndoSecondsLeft, onUndoDebugNetworkId, entitlement,
                    onRenewEntitlement, onStartCompleteJoin, onForget, includeDeviceName, outboundDeviceName,
                    onIncludeDeviceNameChange, onOutboundDeviceNameChange, onUseSystemDeviceName, onDebugNetworkIdChange
                )
            }
        }
    }
}

/**
 * The linked state: network id, subscription card, adding a device, the outbound device name, the
 * developer network-id change with its undo countdown, and forgetting the network.
 */
@Composable
private fun LinkedNetwork(
    credentials: NetworkCredentials,
    resolveText: (String, String) -> String,
    debugUndoSecondsLeft: Int?,
    onUndoDebugNetworkId: () -> Unit,
    entitlement: EntitlementUiState,
    onRenewEntitlement: () -> Unit,
    onStartCompleteJoin: () -> Unit,
    onForget: () -> Unit,
    includeDeviceName: Boolean,
    outboundDeviceName: String,
    onIncludeDeviceNameChange: (Boolean) -> Unit,
    onOutboundDeviceNameChange: (String) -> Unit,
    onUseSystemDeviceName: () -> Unit,
    onDebugNetworkIdChange: (String) -> Unit,
) {
    AppText(resolveText("app.settings.linking.network_id", "Network") + ": " + credentials.networkId)

    AppCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AppText(resolveText("app.settings.linking.entitlement.title", "Subscription"), style = MaterialTheme.typography.titleMedium)
            // Loading or renewing takes precedence over a known expiry. expiresAt goes into
            // Date(Long), so it is read as milliseconds since the epoch and formatted with the
            // default locale's date style.
            when {
                entitlement.isLoading || entitlement.isRenewing ->
                    AppText(resolveText("app.settings.linking.entitlement.loading", "Loading…"))
                entitlement.expiresAt != null -> AppText(
                    resolveText("app.settings.linking.entitlement.expires_at", "Active until") + " " +
                        DateFormat.getDateInstance().format(Date(entitlement.expiresAt))
                )
                else -> AppText(resolveText("app.settings.linking.entitlement.none", "No active subscription."))
            }
            // The device count line appears only when the count is known.
            entitlement.deviceCount?.let {
                AppText(resolveText("app.settings.linking.entitlement.device_count", "Linked devices") + ": " + it)
            }
            (entitlement.errorMessage ?: entitlement.infoMessage)?.let { AppText(it) }
            // Disabled while loading or renewing, so a renewal cannot be started twice.
            AppButton(
                resolveText("app.settings.linking.entitlement.renew", "Renew"),
                onRenewEntitlement,
                enabled = !entitlement.isLoading && !entitlement.isRenewing
            )
        }
    }

    AppButton(
        resolveText("app.settings.linking.add_device", "Link another device"),
        onStartCompleteJoin,
        variant = AppButtonVariant.Filled
    )

    // The weight makes the label take the remaining width, which pushes the switch to the row's
    // end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        AppText(
            resolveText("app.settings.linking.device_name.include", "Send this device's name with notifications"),
            modifier = Modifier.weight(1f)
        )
        Switch(checked = includeDeviceName, onCheckedChange = onIncludeDeviceNameChange)
    }
    // The name field and the system-name button appear only while the name is being sent.
    if (includeDeviceName) {
        OutlinedTextField(
            value = outboundDeviceName,
            onValueChange = onOutboundDeviceNameChange,
            label = { AppText(resolveText("app.settings.linking.device_name.label", "Device name")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        AppButton(resolveText("app.settings.linking.device_name.use_system", "Use system name"), onUseSystemDeviceName)
    }

    if (LocalDevelopersModeEnabled.current) {
        // Keyed on the network id and saveable, so the draft survives recreation and resets to the
        // current id whenever the credentials' id changes.
        var debugNetworkId by rememberSaveable(credentials.networkId) { mutableStateOf(credentials.networkId) }
        OutlinedTextField(
            value = debugNetworkId,
            onValueChange = { debugNetworkId = it },
            label = { AppText(resolveText("app.settings.linking.debug.network_id", "Network id (developers)")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Enabled only for a non-blank draft whose trimmed form differs from the current id. A
        // draft of " abc " with current id "abc" leaves the button disabled. The trimmed value is
        // what gets passed on.
        AppButton(
            resolveText("app.settings.linking.debug.change_network_id", "Change network id"),
            { onDebugNetworkIdChange(debugNetworkId.trim()) },
            enabled = debugNetworkId.isNotBlank() && debugNetworkId.trim() != credentials.networkId
        )
    }
    // Shown whenever a countdown is given, even outside developer mode.
    debugUndoSecondsLeft?.let { seconds ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(
                resolveText("app.settings.linking.debug.changed", "Network id changed") + " (" + seconds + "s)",
                modifier = Modifier.weight(1f)
            )
            AppButton(resolveText("app.settings.linking.debug.undo", "Undo"), onUndoDebugNetworkId)
        }
    }

    AppButton(resolveText("app.settings.linking.forget", "Forget network"), onForget)
}

/** The payload as a QR code and as selectable text with a copy button. */
@Composable
private fun PayloadCode(payload: String, resolveText: (String, String) -> String) {
    // The QR code is encoded again only when the payload changes. A blank payload draws no image.
    val qr = remember(payload) { if (payload.isBlank()) null else qrBitmap(payload) }
    qr?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(240.dp)) }
    SelectionContainer { AppText(payload, style = MaterialTheme.typography.bodySmall) }
    val clipboard = LocalClipboardManager.current
    // Copies the whole payload as plain text.
    AppButton(resolveText("app.settings.linking.copy_code", "Copy code"), { clipboard.setText(AnnotatedString(payload)) })
}

private fun qrBitmap(payload: String): Bitmap {
    // The sizes used below are read back from the matrix itself instead of assuming the 512
    // requested here.
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 512, 512)
    // Pixels are laid out row by row. With a width of 512, index 1030 maps to x 6, y 2, and set
    // modules are black while the rest are white.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
    }
    // Builds an ARGB_8888 bitmap from the colour array, using the matrix width as the row stride.
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
