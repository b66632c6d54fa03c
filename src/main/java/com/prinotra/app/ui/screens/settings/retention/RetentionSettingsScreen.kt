/*
 * Shows the notification retention setting and applies changes to it. The screen keeps the
 * selected day count and the state of a pending deletion, and passes both with callbacks to
 * RetentionSettingsContent inside a ChildScreen. A longer retention is saved right away. A shorter
 * one first counts stored notifications older than the new cutoff. If there are any, the change
 * waits for a preconfirm step and a final confirmation with a countdown. Applying a value writes
 * the preference, passes it to NotificationRetentionScheduler.updateRetention, updates
 * selectedDays and shows a message that blinks and then clears.
 */
package com.prinotra.app.ui.screens.settings.retention

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prinotra.app.background.workers.retention.NotificationRetentionScheduler
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.RetentionPreferenceProvider
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

@Composable
fun RetentionSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
) {
    // These objects are keyed on context, so the provider, repository and DAO are rebuilt only
    // when a different context arrives.
    val preferenceProvider = remember(context) {
        RetentionPreferenceProvider(context)
    }
    val currentLocaleCode = LocalSelectedLocaleCode.current
    val localizationVersion = LocalTranslationContentVersion.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    val notificationDao = remember(context) {
        NotiCleanDatabase.getInstance(context).notificationDao()
    }
    val uiCoroutineScope = rememberCoroutineScope()
    // Falls back to the built-in text when no translation is available for the key.
    val resolveText: (String, String) -> String = remember(languageRepository, currentLocaleCode, localizationVersion) {
        { key: String, fallback: String ->
            val resolved = languageRepository.resolveGuiText(key, currentLocaleCode)
            // isNotBlank makes an empty or whitespace-only translation fall back to the built-in
            // text as well.
            if (resolved.isNotBlank()) resolved else fallback
        }
    }

    // The stored value is read once, on first composition. After that, only the callbacks below
    // change selectedDays.
    var selectedDays by remember { mutableStateOf(preferenceProvider.getRetentionDays()) }
    // A non-null value means a shorter retention is waiting for confirmation. onDaysChanged
    // ignores new selections while it is set.
    var pendingDeleteTargetDays by remember { mutableStateOf<Long?>(null) }
    var pendingDeleteCount by remember { mutableIntStateOf(0) }
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    // The countdown starts at 8. It is reset to 8 here, in clearPendingDeleteState, and each time
    // the countdown effect starts.
    var deleteCountdown by remember { mutableIntStateOf(8) }
    var confirmationMessage by remember { mutableStateOf<String?>(null) }
    // Counts half-second blink steps from 0 to 6 while confirmationMessage is non-null.
    var confirmationBlinkCount by remember { mutableIntStateOf(0) }

    // Resets all four pending-deletion fields. It serves as the dismiss handler and runs before a
    // confirmed value is saved.
    val clearPendingDeleteState: () -> Unit = remember {
        {
            pendingDeleteTargetDays = null
            pendingDeleteCount = 0
            showDeleteConfirmation = false
            deleteCountdown = 8
        }
    }

    // Counts the final confirmation down once per second while it is shown.
    LaunchedEffect(showDeleteConfirmation, pendingDeleteTargetDays) {
        // The effect restarts whenever either key changes. Clearing the pending state therefore
        // cancels a running countdown and skips the restart.
        if (!showDeleteConfirmation || pendingDeleteTargetDays == null) return@LaunchedEffect
        deleteCountdown = 8
        while (deleteCountdown > 0 && showDeleteConfirmation && pendingDeleteTargetDays != null) {
            delay(1000)
            // Decrements only while positive, so the count steps 8 to 0 over about eight seconds
            // and never goes negative.
            if (deleteCountdown > 0) {
                deleteCountdown--
            }
        }
    }

    // Blinks the confirmation message a few times, then hides it.
    LaunchedEffect(confirmationMessage) {
        if (confirmationMessage == null) return@LaunchedEffect
        confirmationBlinkCount = 0
        // Six 500 ms steps plus the final 1000 ms keep a message visible for about four seconds.
        // Setting it to null relaunches this effect, which then returns at once.
        repeat(6) {
            delay(500)
            confirmationBlinkCount++
        }
        delay(1000)
        confirmationMessage = null
    }

    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 2,
        modifier = Modifier.fillMaxSize(),
    ) {
        RetentionSettingsContent(
            selectedDays = selectedDays,
            pendingDeleteTargetDays = pendingDeleteTargetDays,
            pendingDeleteCount = pendingDeleteCount,
            showDeleteConfirmation = showDeleteConfirmation,
            deleteCountdown = deleteCountdown,
            confirmationMessage = confirmationMessage,
            confirmationBlinkCount = confirmationBlinkCount,
            onDaysChanged = { newDay ->
                if (pendingDeleteTargetDays != null || newDay == selectedDays) return@RetentionSettingsContent
                val previousDays = selectedDays
                uiCoroutineScope.launch {
                    // Equal values already returned above, so this branch handles only a longer
                    // retention, which can delete nothing new.
                    if (newDay >= previousDays) {
                        preferenceProvider.setRetentionDays(newDay)
                        NotificationRetentionScheduler.updateRetention(context, newDay)
                        selectedDays = newDay
                    } else {
                        // A shorter retention asks for confirmation when stored notifications would be removed.
                        val deleteCount = notificationDao.countOlderThan(
                            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(newDay)
                        )
                        // For example, newDay 7 gives a cutoff of now minus 604,800,000 ms. If any
                        // notification is older than that, nothing is saved yet and the pending
                        // fields are filled instead.
                        if (deleteCount > 0) {
                            pendingDeleteTargetDays = newDay
                            pendingDeleteCount = deleteCount
                        } else {
                            preferenceProvider.setRetentionDays(newDay)
                            NotificationRetentionScheduler.updateRetention(context, newDay)
                            selectedDays = newDay
                        }
                    }
                }
            },
            onConfirmationDismiss = clearPendingDeleteState,
            onPreconfirmed = remember {
                { showDeleteConfirmation = true }
            },
            onConfirmed = { confirmedDays ->
                clearPendingDeleteState()
                uiCoroutineScope.launch {
                    // By the time this coroutine runs, clearPendingDeleteState has already cleared
                    // the pending fields synchronously, so the countdown stops and onDaysChanged
                    // accepts input again.
                    preferenceProvider.setRetentionDays(confirmedDays)
                    NotificationRetentionScheduler.updateRetention(context, confirmedDays)
                    selectedDays = confirmedDays
                    // The template's {retentionValue} placeholder is replaced with the
                    // formatRetentionTitle text for the confirmed days. The new non-null message
                    // starts the blink effect.
                    confirmationMessage = formatLocalizedTemplate(
                        template = resolveText(
                            "app.settings.retention.change.applied_message_template",
                            "Notifications older than {retentionValue} will be deleted soon",
                        ),
                        replacements = mapOf(
                            "retentionValue" to formatRetentionTitle(confirmedDays, resolveText),
                        ),
                    )
                }
            },
            resolveText = resolveText,
        )
    }
}
