/*
 * Binds a fixed item key to the shared policy callback, so a control that reports only a policy
 * still identifies which item changed.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigConflictPolicy

internal class ConflictPolicyChange(
    private val onConflictPolicyChange: (String, NotiCleanConfigConflictPolicy) -> Unit,
    private val key: String,
) : (NotiCleanConfigConflictPolicy) -> Unit {
    override fun invoke(it: NotiCleanConfigConflictPolicy) {
        onConflictPolicyChange(key, it)
    }
}
