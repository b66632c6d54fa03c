/*
 * Seeds and finalizes the user's choices for restoring a configuration backup from a restore plan.
 * The initial functions build the starting maps: conflict policies keyed by conflictKey, decisions
 * for preferences whose values differ, and checkbox selections for preset and behavior additions
 * or local deletions. applyBulkConflictPolicy overwrites conflict policies in one step.
 * buildApplyChoices then turns all the maps into one apply-choices object. Policies must be
 * written and read under the same conflictKey, or lookups silently fall back to defaults.
 */
package com.prinotra.app.settings.config

object NotiCleanConfigRestoreSupport {
    /**
     * Joins the enum name with the trimmed backup name, so " Work " and "Work" of the same kind
     * share one key.
     */
    fun conflictKey(kind: NotiCleanConfigEntryKind, backupName: String): String {
        return "${kind.name}:${backupName.trim()}"
    }

    fun initialConflictPolicies(plan: NotiCleanConfigRestorePlan): Map<String, NotiCleanConfigConflictPolicy> {
        // Conflicts that produce the same key collapse to one entry, and the later conflict's
        // default wins.
        return plan.conflicts.associate { conflict ->
            conflictKey(conflict.kind, conflict.backupName) to defaultPolicyForConflict(conflict)
        }
    }

    fun initialPreferenceDecisions(plan: NotiCleanConfigRestorePlan): Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision> {
        // Only preferences not marked as matching get a decision, and each starts as APPLY_BACKUP;
        // matching ones are left out of the map.
        return plan.preferenceDiffs
            .filterNot { it.matches }
            .associate { it.key to NotiCleanConfigPreferenceDecision.APPLY_BACKUP }
    }

    fun initialAddPresetSelections(plan: NotiCleanConfigRestorePlan): Map<String, Boolean> {
        // Additions start selected, so presets the plan marks as ADD are restored unless the user
        // unticks them.
        return plan.presetItems
            .filter { it.action == NotiCleanConfigPresetRestoreAction.ADD }
            .associate { it.name to true }
    }

    // Local deletions start unselected so nothing is removed unless the user opts in.
    fun initialDeleteLocalSelections(plan: NotiCleanConfigRestorePlan): Map<String, Boolean> {
        return plan.presetItems
            .filter { it.action == NotiCleanConfigPresetRestoreAction.DELETE_LOCAL }
            .associate { it.name to false }
    }

    fun initialAddBehaviorSelections(plan: NotiCleanConfigRestorePlan): Map<String, Boolean> {
        return plan.behaviorItems
            .filter { it.action == NotiCleanConfigPresetRestoreAction.ADD }
            .associate { it.name to true }
    }

    /**
     * Behavior deletions start unselected, the same rule as for presets.
     */
    fun initialDeleteLocalBehaviorSelections(plan: NotiCleanConfigRestorePlan): Map<String, Boolean> {
        return plan.behaviorItems
            .filter { it.action == NotiCleanConfigPresetRestoreAction.DELETE_LOCAL }
            .associate { it.name to false }
    }

    fun defaultPolicyForConflict(conflict: NotiCleanConfigRestoreConflict): NotiCleanConfigConflictPolicy {
        // A clash with a system preset defaults to RENAME; every other conflict defaults to
        // REPLACE.
        return if (conflict.clashesWithSystemPreset) {
            NotiCleanConfigConflictPolicy.RENAME
        } else {
            NotiCleanConfigConflictPolicy.REPLACE
        }
    }

    // System presets can't be replaced, so a bulk REPLACE falls back to RENAME for them.
    fun applyBulkConflictPolicy(
        conflicts: List<NotiCleanConfigRestoreConflict>,
        currentPolicies: Map<String, NotiCleanConfigConflictPolicy>,
        policy: NotiCleanConfigConflictPolicy
    ): Map<String, NotiCleanConfigConflictPolicy> {
        // With policy REPLACE, a conflict clashing with a system preset maps to RENAME, while the
        // others map to REPLACE; SKIP-like or RENAME policies pass through unchanged.
        val bulkPolicies = conflicts.associate { conflict ->
            conflictKey(conflict.kind, conflict.backupName) to
                if (policy == NotiCleanConfigConflictPolicy.REPLACE && conflict.clashesWithSystemPreset) {
                    NotiCleanConfigConflictPolicy.RENAME
                } else {
                    policy
                }
        }
        // Entries on the right of the map plus win, so the bulk policy overrides matching keys,
        // and keys absent from conflicts keep their current policy.
        return currentPolicies + bulkPolicies
    }

    fun applyBulkConflictPolicy(
        plan: NotiCleanConfigRestorePlan,
        currentPolicies: Map<String, NotiCleanConfigConflictPolicy>,
        policy: NotiCleanConfigConflictPolicy
    ): Map<String, NotiCleanConfigConflictPolicy> {
        return applyBulkConflictPolicy(plan.conflicts, currentPolicies, policy)
    }

    fun buildDecisions(
        plan: NotiCleanConfigRestorePlan,
        conflictPolicies: Map<String, NotiCleanConfigConflictPolicy>
    ): List<NotiCleanConfigRestoreDecision> {
        return plan.conflicts.map { conflict ->
            NotiCleanConfigRestoreDecision(
                kind = conflict.kind,
                backupName = conflict.backupName.trim(),
                policy = conflictPolicies[conflictKey(conflict.kind, conflict.backupName)]
                    ?: defaultPolicyForConflict(conflict)
            )
        }
    }

    fun buildApplyChoices(
        plan: NotiCleanConfigRestorePlan,
        preferenceDecisions: Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>,
        conflictPolicies: Map<String, NotiCleanConfigConflictPolicy>,
        addPresetSelections: Map<String, Boolean>,
        deleteLocalSelections: Map<String, Boolean>,
        addBehaviorSelections: Map<String, Boolean> = emptyMap(),
        deleteLocalBehaviorSelections: Map<String, Boolean> = emptyMap()
    ): NotiCleanConfigRestoreApplyChoices {
        // filterValues keeps only names ticked true; the behavior maps default to empty, giving
        // empty name sets.
        return NotiCleanConfigRestoreApplyChoices(
            preferenceDecisions = preferenceDecisions,
            conflictDecisions = buildDecisions(plan, conflictPolicies),
            addPresetNames = addPresetSelections.filterValues { it }.keys,
            deleteLocalPresetNames = deleteLocalSelections.filterValues { it }.keys,
            addBehaviorNames = addBehaviorSelections.filterValues { it }.keys,
            deleteLocalBehaviorNames = deleteLocalBehaviorSelections.filterValues { it }.keys
        )
    }
}
