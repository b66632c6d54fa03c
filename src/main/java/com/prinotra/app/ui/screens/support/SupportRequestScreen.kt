/*
 * Builds the support request form, in which the user enters an email and description, optionally
 * attaches a screenshot, and sends both with device metadata. A picked image URI is held as
 * saveable state, and a keyed effect compresses it off the main thread into JPEG bytes that are
 * kept in memory. The form reads these values and calls back into this function to pick, remove,
 * edit and submit. Submission runs in a coroutine that builds a payload, hands it and the prepared
 * bytes to the support client, and maps the result to success or error state.
 */
package com.prinotra.app.ui.screens.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.support.BrokerSupportClient
import com.prinotra.app.data.support.SupportSubmitPayload
import com.prinotra.app.data.support.SupportSubmitResult
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.preferences.SupportPreferences
import com.prinotra.app.ui.AppVersionFormatting
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SupportRequestScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
) {
    // Metadata is loaded once for each context and reused across recompositions.
    val metadata = remember(context) { loadSupportRequestMetadata(context) }
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    val supportClient = remember { BrokerSupportClient() }
    val supportPreferences = remember(context) { SupportPreferences(context) }
    val fallbackScope = rememberCoroutineScope()
    // The caller's scope is preferred; the fallback scope is cancelled when this screen leaves
    // composition, which also cancels a send in progress.
    val sendScope = coroutineScope ?: fallbackScope

    // Email and the picked URI survive recreation through rememberSaveable, but the JPEG bytes and
    // flags do not; after recreation the effect below runs again on the restored URI and rebuilds
    // the bytes.
    var userEmail by rememberSaveable { mutableStateOf(supportPreferences.lastUserEmail) }
    var screenshotUriString by rememberSaveable { mutableStateOf<String?>(null) }
    var preparedScreenshotJpeg by remember { mutableStateOf<ByteArray?>(null) }
    var isPreparingScreenshot by remember { mutableStateOf(false) }
    var screenshotError by remember { mutableStateOf<String?>(null) }
    var isSending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var sendSuccess by remember { mutableStateOf(false) }

    // Keying on locale and translation version yields a new lambda when either changes, which
    // refreshes the version text and restarts the screenshot effect. A blank translation falls
    // back to the given default text.
    val resolve: (String, String) -> String =
        remember(languageRepository, selectedLocaleCode, translationContentVersion) {
            { key, fallback ->
                languageRepository.resolveGuiText(key, selectedLocaleCode)
                    .ifBlank { fallback }
            }
        }

    val appVersionDisplay = remember(resolve) { AppVersionFormatting.display(resolve) }

    // A change of URI or of resolve cancels any compression in progress and starts again.
    LaunchedEffect(screenshotUriString, resolve) {
        val uri = screenshotUriString?.let(Uri::parse)
        // A null URI means no screenshot, so the prepared bytes and busy flag are cleared while
        // any error message is left visible.
        if (uri == null) {
            preparedScreenshotJpeg = null
            isPreparingScreenshot = false
            return@LaunchedEffect
        }
        isPreparingScreenshot = true
        screenshotError = null
        // Clearing the bytes first makes hasScreenshot false while compressing, and the busy flag
        // blocks submit until a result arrives.
        preparedScreenshotJpeg = null
        val result = withContext(Dispatchers.Default) {
            SupportScreenshotCompressor.compressForUpload(context, uri)
        }
        when (result) {
            is ScreenshotCompressResult.Ready -> {
                preparedScreenshotJpeg = result.jpeg
                isPreparingScreenshot = false
            }
            ScreenshotCompressResult.TooLarge -> {
                // Dropping the URI re-keys this effect, which then takes the null branch; the
                // error set just below stays because that branch does not touch it.
                screenshotUriString = null
                isPreparingScreenshot = false
                screenshotError = resolve(
                    "app.support.screenshot.too_large",
                    "This screenshot is too large even after compression. Try a smaller image or send your request without it.",
                )
            }
            ScreenshotCompressResult.Unreadable -> {
                screenshotUriString = null
                isPreparingScreenshot = false
                screenshotError = resolve(
                    "app.support.screenshot.process_error",
                    "Could not prepare the screenshot. Try another image or remove it.",
                )
            }
        }
    }

    // GetContent returns null when the user cancels, so cancelling the picker removes any
    // screenshot already attached.
    val screenshotPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        screenshotError = null
        sendError = null
        sendSuccess = false
        preparedScreenshotJpeg = null
        screenshotUriString = uri?.toString()
    }

    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 0,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The form owns no state of its own here; every change goes through these callbacks. The
        // email is shown untrimmed but is stored trimmed for the next visit.
        SupportRequestContent(
            metadata = metadata,
            appVersionDisplay = appVersionDisplay,
            userEmail = userEmail,
            resolve = resolve,
            hasScreenshot = preparedScreenshotJpeg != null,
            isPreparingScreenshot = isPreparingScreenshot,
            screenshotError = screenshotError,
            isSending = isSending,
            sendError = sendError,
            sendSuccess = sendSuccess,
            onPickScreenshot = { screenshotPicker.launch("image/*") },
            onRemoveScreenshot = {
                screenshotUriString = null
                preparedScreenshotJpeg = null
                screenshotError = null
                sendError = null
                sendSuccess = false
            },
            onEmailChange = { email ->
                userEmail = email
                supportPreferences.lastUserEmail = email.trim()
            },
            onSubmit = { email, description ->
                if (isSending || isPreparingScreenshot) return@SupportRequestContent
                sendScope.launch {
                    // Each attempt clears the outcome of the previous attempt before it sends.
                    isSending = true
                    sendError = null
                    sendSuccess = false
                    // A blank network id is sent as null instead of an empty string.
                    val payload = SupportSubmitPayload(
                        userEmail = email,
                        message = description,
                        networkId = metadata.networkIdDisplay.takeIf { it.isNotBlank() },
                        deviceId = metadata.deviceId,
                        appVersion = appVersionDisplay,
                        deviceModel = metadata.deviceModel,
                        androidVersion = metadata.androidVersionDisplay,
                    )
                    // Passes the bytes prepared at the time of the call, which are null when no
                    // screenshot is attached.
                    when (val result = supportClient.submit(payload, preparedScreenshotJpeg)) {
                        SupportSubmitResult.Success -> {
                            sendSuccess = true
                            // Clearing the URI after success re-keys the screenshot effect, so a
                            // later request starts without an attachment; the email is kept.
                            screenshotUriString = null
                            preparedScreenshotJpeg = null
                        }
                        is SupportSubmitResult.Failure -> sendError = result.message
                    }
                    // Runs after either outcome, so the form can submit again.
                    isSending = false
                }
            },
            onOpenZammadAgain = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(AppProperties.Site.SUPPORT_PAGE_URL)),
                )
            },
        )
    }
}
