/*
 * Turns one chosen policy into per-item changes for all restore conflicts:
 * NotiCleanConfigRestoreSupport.applyBulkConflictPolicy works out the updated policies from the
 * conflicts and current policies, and each resulting name and policy pair is then reported
 * separately through the per-item callback.
 */
package com.prinotra.app.ui.screens.settings.backup

import com.prinotra.app.settings.config.NotiCleanConfigConflictPolicy
import com.prinotra.app.settings.config.NotiCleanConfigRestoreConflict
import com.prinotra.app.settings.config.NotiCleanConfigRestoreSupport

internal class BulkConflictPolicyChange(
    private val conflicts: List<NotiCleanConfigRestoreConflict>,
    private val conflictPolicies: Map<String, NotiCleanConfigConflictPolicy>,
    private val onConflictPolicyChange: (String, NotiCleanConfigConflictPolicy) -> Unit,
) : (NotiCleanConfigConflictPolicy) -> Unit {
    override fun invoke(policy: NotiCleanConfigConflictPolicy) {
        val updated = NotiCleanConfigRestoreSupport.applyBulkConflictPolicy(
            conflicts,
            conflictPolicies,
            policy,
        )
        // One callback call per returned entry, in the order the returned collection iterates, so
        // the caller's state updates item by item.
        updated.forEach { (itemName, updatedPolicy) ->
            onConflictPolicyChange(itemName, updatedPolicy)
        }
    }
}
