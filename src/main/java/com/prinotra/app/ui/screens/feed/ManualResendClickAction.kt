/*
 * When called, this clears the pending manual resend. It then builds a result message for target
 * on Dispatchers.IO and shows that message as a short Toast.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ManualResendClickAction(
    private val coroutineScope: CoroutineScope,
    private val pendingManualResend: androidx.compose.runtime.MutableState<NotificationFeedItemUiModel?>,
    private val context: Context,
    private val target: NotificationFeedItemUiModel,
    private val resolveText: (String, String) -> String,
) : () -> Unit {
    override fun invoke() {
        // This runs before the launch, so the pending state is already null while the background
        // work is in progress.
        pendingManualResend.value = null
        coroutineScope.launch {
            val resultMessage = kotlinx.coroutines.withContext(Dispatchers.IO) {
                manualResendResultMessage(context, target, resolveText)
            }
            // This runs after withContext returns on the scope's own dispatcher. If the scope is
            // cancelled first, no Toast appears.
            Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
