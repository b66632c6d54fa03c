/*
 * Shows an update prompt whose strictness depends on the grace phase passed in. In the Grace phase
 * it offers Later and Update, closes on back or an outside tap, and states the days left. In any
 * other phase it offers only Update and ignores every dismiss gesture. Update opens downloadUrl
 * through ACTION_VIEW and does not close the dialog itself.
 */
package com.prinotra.app.ui.updates

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGrace
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.controls.DialogAction
import com.prinotra.app.ui.components.controls.DialogActionButtons
import com.prinotra.app.ui.components.gestures.MouseSafeDialogWindowGuard

/**
 * Asks for an app update once the broker no longer supports this app's API version. While the
 * grace period runs the prompt can be put off; once it has expired it can't be dismissed.
 */
@Composable
fun InsistUpdateDialog(
    phase: BrokerApiUnsupportedGrace.Phase,
    downloadUrl: String,
    onUpdateLater: () -> Unit,
    resolveText: (String, String) -> String,
) {
    val context = LocalContext.current
    // Any phase other than Grace counts as expired, so every non-Grace phase locks the dialog.
    val expired = phase !is BrokerApiUnsupportedGrace.Phase.Grace
    val openDownloadPage = {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    // DialogProperties blocks back presses and outside taps, and this check blocks any other
    // dismiss request, so onUpdateLater can't be reached once the phase has expired.
    AlertDialog(
        onDismissRequest = { if (!expired) onUpdateLater() },
        properties = DialogProperties(dismissOnBackPress = !expired, dismissOnClickOutside = !expired),
        confirmButton = {
            DialogActionButtons(
                actions = listOfNotNull(
                    if (expired) {
                        // listOfNotNull drops this null, leaving Update as the only action; in the
                        // grace text below, {days} becomes daysRemaining, so 3 reads "in 3 days".
                        null
                    } else {
                        DialogAction(label = resolveText("app.update.insist.later", "Later"), onClick = onUpdateLater)
                    },
                    DialogAction(
                        label = resolveText("app.update.insist.update", "Update"),
                        onClick = openDownloadPage,
                        isPrimary = true,
                    ),
                ),
            )
        },
        title = {
            MouseSafeDialogWindowGuard()
            AppText(resolveText("app.update.insist.title", "Update required"))
        },
        text = {
            AppText(
                when (phase) {
                    is BrokerApiUnsupportedGrace.Phase.Grace -> resolveText(
                        "app.update.insist.grace",
                        "The server no longer supports this version of the app. Linked devices stop syncing in {days} days unless you update.",
                    ).replace("{days}", phase.daysRemaining.toString())
                    else -> resolveText(
                        "app.update.insist.expired",
                        "The server no longer supports this version of the app. Update it to keep syncing with linked devices.",
                    )
                },
            )
        },
    )
}
