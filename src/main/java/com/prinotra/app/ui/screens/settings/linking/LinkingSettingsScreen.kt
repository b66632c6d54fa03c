/*
 * Runs the device-linking settings screen: it creates a network on this device, carries out a
 * two-device join by passing request and completion codes through QR scanning or the clipboard,
 * shows the network's entitlement from the broker, and removes the link after two confirmation
 * steps. Screen state lives in state holders, most of them saveable. Changes to the link always go
 * to NetworkCredentialsRepository and to the credentials state together. Callbacks are passed by
 * position into LinkingSettingsContent. LaunchedEffect blocks run the forget countdown, the debug
 * undo window, entitlement fetching and the scanner guard timeout.
 */
package com.prinotra.app.ui.screens.settings.linking

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.linking.BrokerEntitlementClient
import com.prinotra.app.data.linking.EntitlementFetchResult
import com.prinotra.app.data.linking.JoinPayloadParseResult
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.linking.HttpBrokerBootstrapClient
import com.prinotra.app.data.linking.applyLinkFinalizePayload
import com.prinotra.app.data.linking.createLinkFinalizePayload
import com.prinotra.app.data.linking.createJoinRequestPayload
import com.prinotra.app.data.linking.parseJoinPayload
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.preferences.resolveAndroidSystemDeviceName
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * pagerState and coroutineScope are only passed on to ChildScreen, which shows this screen as page
 * index 2. context feeds the repositories, the clipboard and payload creation.
 */
@Composable
fun LinkingSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: kotlinx.coroutines.CoroutineScope? = null
) {
    // Repositories are keyed on context, so a new context builds new instances. The two clients
    // below have no key and last for the whole composition.
    val repository = remember(context) { NetworkCredentialsRepository(context) }
    val linkingPreferenceProvider = remember(context) { LinkingPreferenceProvider(context) }
    val systemDeviceName = remember(context) { resolveAndroidSystemDeviceName(context) }
    val brokerBootstrapClient = remember { HttpBrokerBootstrapClient() }
    val entitlementClient = remember { BrokerEntitlementClient() }
    val languageRepository = remember(context) { LanguageRepository(context) }
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    // Used as dependency key for remember
    val translationContentVersion = LocalTranslationContentVersion.current
    val lifecycleScope = rememberCoroutineScope()
    // Loaded once from the repository, and not saveable, so the value is read again from storage
    // after recreation. Every later change writes the repository first and then this state, which
    // keeps the two in step.
    val credentials = remember { mutableStateOf(repository.load()) }
    // null is the starting value and is set again after forgetting. Finishing or leaving a wizard
    // sets None instead.
    val wizardStep = rememberSaveable { mutableStateOf<LinkingWizardStep?>(null) }
    val joinRequestPayload = rememberSaveable { mutableStateOf<String?>(null) }
    val completionPayload = rememberSaveable { mutableStateOf<String?>(null) }
    val showFirstConfirmation = rememberSaveable { mutableStateOf(false) }
    val showFinalConfirmation = rememberSaveable { mutableStateOf(false) }
    // Seconds left before the final forget confirmation. It starts at 8 and goes back to 8 in
    // cancelForget and whenever the final dialog opens.
    val countdownSeconds = rememberSaveable { mutableIntStateOf(8) }
    val joinErrorMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val brokerBootstrapErrorMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val linkingStatusMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // Debug undo state uses plain remember, so a pending undo window does not survive activity
    // recreation. The counter is raised only when a window expires, and that raise makes the
    // entitlement effect fetch again.
    val debugNetworkIdUndoPrevious = remember { mutableStateOf<String?>(null) }
    val debugNetworkIdUndoSecondsLeft = remember { mutableIntStateOf(0) }
    val debugNetworkIdActionCounter = remember { mutableIntStateOf(0) }
    val entitlementUiState = remember { mutableStateOf(EntitlementUiState()) }
    // Set to true as soon as any scan result arrives. While true it turns off pager swiping and
    // swallows back presses, until the effect near the end clears it after 1.2 seconds.
    val scannerGuardActive = rememberSaveable { mutableStateOf(false) }
    val includeDeviceName = remember { mutableStateOf(linkingPreferenceProvider.isIncludeDeviceName()) }
    // Uses the stored name if it is not blank. Otherwise it falls back to the system device name
    // when sending the name is on, and to an empty string when it is off.
    val outboundDeviceName = remember {
        val stored = linkingPreferenceProvider.getOutboundDeviceName()
        mutableStateOf(stored.ifBlank { if (linkingPreferenceProvider.isIncludeDeviceName()) systemDeviceName else "" })
    }

    // A blank translation falls back to the given English text. translationContentVersion is a
    // key, so new translation content gives a new lambda and the text is resolved again.
    val resolveText: (String, String) -> String = remember(
        languageRepository,
        selectedLocaleCode,
        translationContentVersion
    ) {
        { key, fallback ->
            languageRepository.resolveGuiText(key, selectedLocaleCode)
                .takeIf(String::isNotBlank) ?: fallback
        }
    }

    // Runs in the composition's scope, so leaving the screen cancels a bootstrap that is still
    // running. Failures show up only through brokerBootstrapErrorMessage.
    val triggerBrokerBootstrapRegistration: (NetworkCredentials) -> Unit = { linkedCredentials ->
        lifecycleScope.launch {
            runBrokerBootstrap(
                context = context,
                linkedCredentials = linkedCredentials,
                resolveText = resolveText,
                brokerBootstrapClient = brokerBootstrapClient,
                brokerBootstrapErrorMessage = brokerBootstrapErrorMessage
            )
        }
    }

    // Closes both forget dialogs and resets the countdown, so the next attempt starts again at 8
    // seconds.
    val cancelForget: () -> Unit = {
        showFirstConfirmation.value = false
        showFinalConfirmation.value = false
        countdownSeconds.intValue = 8
    }

    // Handles one scanned or pasted code by type. The result is true only when the credentials are
    // stored, either directly or by applying a completion code. Every error path returns false,
    // and so does any join request, whether or not it worked.
    val processLinkPayload: (String) -> Boolean = { raw ->
        var shouldClearScannerGuardImmediately = true
        when (val parsed = parseJoinPayload(raw)) {
            is JoinPayloadParseResult.Credentials -> {
                // The same steps as a successful finalize below: store, start bootstrap, close the
                // wizard and show the joined status.
                repository.save(parsed.credentials)
                credentials.value = parsed.credentials
                triggerBrokerBootstrapRegistration(parsed.credentials)
                wizardStep.value = LinkingWizardStep.None
                joinRequestPayload.value = ""
                completionPayload.value = null
                joinErrorMessage.value = null
                linkingStatusMessage.value = resolveText(
                    "app.settings.linking.status.joined_existing",
                    "Joined existing network. Notifications can now sync with other linked devices."
                )
            }

            is JoinPayloadParseResult.RequestMessage -> {
                // A join request can only be answered by a device that is already linked. Its
                // reply comes from the request together with this device's current credentials.
                val current = credentials.value
                if (current == null) {
                    joinErrorMessage.value = resolveText(
                        "app.settings.linking.join.error.request_on_unlinked_device",
                        "This is a join request — it can only be processed on a device that is already linked to a network."
                    )
                } else {
                    val generated = createLinkFinalizePayload(parsed.payload, current)
                    if (generated == null) {
                        joinErrorMessage.value = resolveText(
                            "app.settings.linking.join.error.request_invalid",
                            "Could not process this join request. Go back on the joining device and generate a new request, then try again."
                        )
                    } else {
                        // Shows the completion code that the joining device must read next.
                        completionPayload.value = generated
                        wizardStep.value = LinkingWizardStep.CompleteShowCompletion
                        joinErrorMessage.value = null
                    }
                }
                shouldClearScannerGuardImmediately = false
            }

            is JoinPayloadParseResult.FinalizeMessage -> {
                // A completion code is meant only for the unlinked device that started the join.
                // On a linked device it is rejected and nothing changes.
                if (credentials.value != null) {
                    joinErrorMessage.value = resolveText(
                        "app.settings.linking.join.error.finalize_on_linked_device",
                        "This is a completion code — scan or paste it on the device that started the join process, not here."
                    )
                    shouldClearScannerGuardImmediately = false
                } else {
                    // A null result means the code could not be applied. The message tells the
                    // user it is invalid or expired.
                    val finalized = applyLinkFinalizePayload(context, parsed.payload)
                    if (finalized != null) {
                        repository.save(finalized)
                        credentials.value = finalized
                        triggerBrokerBootstrapRegistration(finalized)
                        wizardStep.value = LinkingWizardStep.None
                        joinRequestPayload.value = ""
                        completionPayload.value = null
                        joinErrorMessage.value = null
                        linkingStatusMessage.value = resolveText(
                            "app.settings.linking.status.joined_existing",
                            "Joined existing network. Notifications can now sync with other linked devices."
                        )
                    } else {
                        joinErrorMessage.value = resolveText(
                            "app.settings.linking.join.error.finalize_invalid",
                            "Completion text is invalid or the request has expired. Restart linking and try again."
                        )
                        shouldClearScannerGuardImmediately = false
                    }
                }
            }

            // Any text that parses as none of the three kinds ends here.
            JoinPayloadParseResult.Invalid -> {
                joinErrorMessage.value = resolveText(
                    "app.settings.linking.join.error.invalid_payload",
                    "This doesn't look like a Noti linking code. Make sure you scanned or pasted the correct code from the Noti app on the other device."
                )
                shouldClearScannerGuardImmediately = false
            }
        }
        shouldClearScannerGuardImmediately
    }

    // Reads the first clip item, converts it to text and trims it. A missing clipboard service or
    // an empty clip gives an empty string, which shows the clipboard error instead of being
    // parsed.
    val pasteFromClipboardAndProcess: () -> Unit = {
        val clipboardManager = context.getSystemService(ClipboardManager::class.java)
        val clipboardText = clipboardManager?.primaryClip?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?.trim()
            .orEmpty()

        if (clipboardText.isBlank()) {
            joinErrorMessage.value = resolveText(
                "app.settings.linking.join.error.clipboard_empty",
                "Nothing to paste. Copy the linking code from the Noti app on the other device first."
            )
        } else {
            processLinkPayload(clipboardText)
        }
    }

    // The guard is turned on for every result, including a cancelled scan whose contents are null.
    // Empty content is then ignored, and no error message is shown for it.
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = remember(scannerGuardActive, processLinkPayload) {
            { result: ScanIntentResult ->
                scannerGuardActive.value = true
                val content = result.contents?.trim().orEmpty()
                if (content.isNotEmpty()) {
                    processLinkPayload(content)
                }
            }
        }
    )

    // Asks the broker to renew the free entitlement of the current network and does nothing when
    // there is no network id. While loading, the last known expiry and device count stay visible.
    val renewEntitlementForFree: () -> Unit = {
        val currentNetworkId = credentials.value?.networkId.orEmpty()
        if (currentNetworkId.isNotBlank()) {
            // copy keeps the old expiry and device count on screen while the renewal runs.
            lifecycleScope.launch {
                entitlementUiState.value = entitlementUiState.value.copy(
                    isLoading = true,
                    isErrorVisible = false,
                    infoMessage = null
                )
                when (val result = entitlementClient.renewFreeEntitlement(currentNetworkId)) {
                    is EntitlementFetchResult.Success -> {
                        entitlementUiState.value = EntitlementUiState(
                            isLoading = false,
                            isErrorVisible = false,
                            expiresAt = result.entitlement.expiresAt,
                            deviceCount = result.entitlement.deviceCount,
                            infoMessage = null
                        )
                    }
                    is EntitlementFetchResult.Error -> {
                        // This builds a new state, so on error the old expiry and device count are
                        // dropped and only the message remains.
                        entitlementUiState.value = EntitlementUiState(
                            isLoading = false,
                            isErrorVisible = false,
                            infoMessage = result.message
                        )
                    }
                }
            }
        }
    }

    // Starts a countdown each time the final dialog opens. Closing the dialog changes the key and
    // cancels the loop, and the loop condition stops it too. From 8 it ticks once a second,
    // reaching 0 after about eight seconds.
    LaunchedEffect(showFinalConfirmation.value) {
        if (showFinalConfirmation.value) {
            countdownSeconds.intValue = 8
            while (countdownSeconds.intValue > 0 && showFinalConfirmation.value) {
                delay(1_000)
                if (countdownSeconds.intValue > 0) {
                    countdownSeconds.intValue -= 1
                }
            }
        }
    }

    // Opens an 8-second undo window for a debug network id change. Undoing, or making another
    // change, clears or replaces the stored id, ends the loop early and restarts this effect with
    // the new key.
    LaunchedEffect(debugNetworkIdUndoPrevious.value) {
        val previousNetworkId = debugNetworkIdUndoPrevious.value
        if (previousNetworkId != null) {
            debugNetworkIdUndoSecondsLeft.intValue = 8
            while (
                debugNetworkIdUndoSecondsLeft.intValue > 0 &&
                debugNetworkIdUndoPrevious.value == previousNetworkId
            ) {
                delay(1_000)
                // Checked again after each wait, so an undo made during the one-second delay never
                // counts down or runs the expiry steps below.
                if (debugNetworkIdUndoPrevious.value != previousNetworkId) return@LaunchedEffect
                debugNetworkIdUndoSecondsLeft.intValue -= 1
            }
            // The window ran out without an undo, so the new id is kept. Messages are cleared,
            // bootstrap runs for the new id, and the counter is raised so the entitlement effect
            // fetches again.
            if (debugNetworkIdUndoPrevious.value == previousNetworkId) {
                debugNetworkIdUndoPrevious.value = null
                linkingStatusMessage.value = null
                brokerBootstrapErrorMessage.value = null
                credentials.value?.let(triggerBrokerBootstrapRegistration)
                debugNetworkIdActionCounter.intValue += 1
            }
        } else {
            // With no pending undo the timer reads 0, so the content gets null and shows no undo
            // countdown.
            debugNetworkIdUndoSecondsLeft.intValue = 0
        }
    }

    // Fetching waits while a debug undo window is open. For example, switching ids sets the undo
    // value and the effect returns. After 8 seconds the undo value becomes null and the counter
    // goes up by 1, so it runs again and fetches for the new id. An undo instead restores the old
    // id and fetches for it.
    LaunchedEffect(credentials.value?.networkId, debugNetworkIdActionCounter.intValue, debugNetworkIdUndoPrevious.value) {
        if (debugNetworkIdUndoPrevious.value != null) return@LaunchedEffect
        val networkId = credentials.value?.networkId
        if (networkId.isNullOrBlank()) {
            // Without a network id the entitlement state goes back to its defaults, which clears
            // any old expiry, count or message.
            entitlementUiState.value = EntitlementUiState()
            return@LaunchedEffect
        }

        entitlementUiState.value = EntitlementUiState(isLoading = true)

        when (val result = entitlementClient.getActiveEntitlement(networkId)) {
            is EntitlementFetchResult.Success -> {
                entitlementUiState.value = EntitlementUiState(
                    isLoading = false,
                    expiresAt = result.entitlement.expiresAt,
                    deviceCount = result.entitlement.deviceCount
                )
            }
            is EntitlementFetchResult.Error -> {
                entitlementUiState.value = EntitlementUiState(
                    isLoading = false,
                    infoMessage = result.message
                )
            }
        }
    }

    // Horizontal navigation is off while the scanner guard is on, so a swipe made as the scanner
    // closes does not change the page.
    ChildScreen(onNavigateBack = onNavigateBack, pagerState = pagerState, coroutineScope = coroutineScope, pageIndex = 2, enableHorizontalNavigation = !scannerGuardActive.value, modifier = Modifier.fillMaxSize()) {
        // Arguments are passed by position. Many of the lambdas have the same () -> Unit type, so
        // putting two of them in the wrong order would still compile. The order must match the
        // parameter list of LinkingSettingsContent.
        LinkingSettingsContent(
            credentials.value,
            wizardStep.value,
            joinRequestPayload.value,
            completionPayload.value,
            resolveText,
            brokerBootstrapErrorMessage.value,
            linkingStatusMessage.value,
            if (debugNetworkIdUndoPrevious.value != null && debugNetworkIdUndoSecondsLeft.intValue > 0) debugNetworkIdUndoSecondsLeft.intValue else null,
            // Restore the network id that was active before the debug change
            {
                // Writes the old id back to storage and state. Clearing the undo value ends the
                // countdown effect and lets the entitlement effect fetch for the restored id.
                val previousNetworkId = debugNetworkIdUndoPrevious.value
                val current = credentials.value
                if (previousNetworkId != null && current != null) {
                    val restored = current.copy(networkId = previousNetworkId)
                    repository.save(restored)
                    credentials.value = restored
                }
                debugNetworkIdUndoPrevious.value = null
            },
            entitlementUiState.value,
            renewEntitlementForFree,
            // Create a new network on this device
            {
                // Unlike the join paths, creating a network also clears any earlier bootstrap
                // error before the new bootstrap runs.
                val created = repository.create()
                credentials.value = created
                triggerBrokerBootstrapRegistration(created)
                wizardStep.value = LinkingWizardStep.None
                joinRequestPayload.value = ""
                completionPayload.value = null
                joinErrorMessage.value = null
                brokerBootstrapErrorMessage.value = null
                linkingStatusMessage.value = resolveText(
                    "app.settings.linking.status.created_network",
                    "Created a new network."
                )
            },
            // Start completing a join on this already linked device
            {
                joinErrorMessage.value = null
                completionPayload.value = null
                // The linked device now waits to read a join request from the device that wants to
                // join.
                wizardStep.value = LinkingWizardStep.CompleteReceiveRequest
            },
            // Start joining an existing network from this device
            {
                joinErrorMessage.value = null
                completionPayload.value = null
                // Builds this device's join request from context, and the wizard shows it for the
                // linked device to read.
                joinRequestPayload.value = createJoinRequestPayload(context)
                wizardStep.value = LinkingWizardStep.JoinShowRequest
            },
            // Leave the wizard
            {
                wizardStep.value = LinkingWizardStep.None
                joinRequestPayload.value = ""
                completionPayload.value = null
                joinErrorMessage.value = null
            },
            // Continue to reading the completion code
            {
                joinErrorMessage.value = null
                // Sent after the linked device has read the request. The joining device now reads
                // the completion code it got back.
                wizardStep.value = LinkingWizardStep.JoinReceiveCompletion
            },
            {
                // Turns the guard off before the scanner opens, so only the result callback turns
                // it back on.
                joinErrorMessage.value = null
                scannerGuardActive.value = false
                scanLauncher.launch(
                    ScanOptions().setPrompt(
                        resolveText(
                            "app.settings.linking.scan.prompt",
                            "Scan the linking code shown on the other device."
                        )
                    )
                )
            },
            { pasteFromClipboardAndProcess() },
            // Completion code has been handed over
            {
                // Ends the wizard on the linked device. Its own credentials do not change during
                // the handshake.
                completionPayload.value = null
                wizardStep.value = LinkingWizardStep.None
            },
            joinErrorMessage.value,
            { showFirstConfirmation.value = true },
            includeDeviceName.value,
            outboundDeviceName.value,
            { enabled: Boolean ->
                includeDeviceName.value = enabled
                // When the option is turned on and the name is blank, the system device name fills
                // the name shown on screen. Turning it off keeps the current name.
                linkingPreferenceProvider.setIncludeDeviceName(enabled)
                if (enabled && outboundDeviceName.value.isBlank()) {
                    outboundDeviceName.value = systemDeviceName
                }
            },
            { name: String ->
                outboundDeviceName.value = name
                linkingPreferenceProvider.setOutboundDeviceName(name)
            },
            {
                // Resets the name to the system device name in both the screen state and the
                // stored preference.
                outboundDeviceName.value = systemDeviceName
                linkingPreferenceProvider.setOutboundDeviceName(systemDeviceName)
            },
            // Debug: switch the network id and keep the old one for undo
            { newNetworkId: String ->
                val current = credentials.value
                // Does nothing on an unlinked device. Otherwise the old id is kept for undo before
                // the new id is saved, and that starts the undo window effect.
                if (current != null) {
                    debugNetworkIdUndoPrevious.value = current.networkId
                    val updated = current.copy(networkId = newNetworkId)
                    repository.save(updated)
                    credentials.value = updated
                }
            }
        )
    }

    // Swallow back presses while the scanner guard is active
    BackHandler(enabled = scannerGuardActive.value) {
    }

    // The guard turns itself off 1.2 seconds after it is turned on. Until then, together with the
    // BackHandler above, back presses have no effect.
    LaunchedEffect(scannerGuardActive.value) {
        if (scannerGuardActive.value) {
            delay(1_200)
            scannerGuardActive.value = false
        }
    }

    // The forget flow runs first dialog, then final dialog with its countdown, then confirm.
    // Cancel at either step closes both dialogs through cancelForget.
    LinkingForgetDialogs(
        showFirstConfirmation = showFirstConfirmation.value,
        showFinalConfirmation = showFinalConfirmation.value,
        countdownSeconds = countdownSeconds.intValue,
        onCancel = cancelForget,
        onContinue = {
            showFinalConfirmation.value = true
        },
        onConfirm = {
            cancelForget()
            lifecycleScope.launch {
                // Removes the stored credentials first, then resets all link and wizard state.
                // Setting wizardStep to null returns it to its starting value.
                repository.clear()
                credentials.value = null
                wizardStep.value = null
                joinRequestPayload.value = ""
                completionPayload.value = null
                brokerBootstrapErrorMessage.value = null
                linkingStatusMessage.value = null
            }
        },
        resolveText = resolveText
    )
}
