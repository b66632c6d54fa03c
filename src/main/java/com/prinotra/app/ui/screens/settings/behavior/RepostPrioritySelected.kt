/*
 * Callback that passes the chosen repost priority override and its state holder to
 * specificBehaviorEditorDialogLambda193.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.preferences.RepostNotificationPriority

internal class RepostPrioritySelected(private val repostPriorityOverride: MutableState<RepostNotificationPriority?>) : (RepostNotificationPriority?) -> Unit {
    /**
     * A null choice is passed through unchanged, not skipped.
     */
    override fun invoke(priority: RepostNotificationPriority?) {
        specificBehaviorEditorDialogLambda193(repostPriorityOverride, priority)
    }
}
