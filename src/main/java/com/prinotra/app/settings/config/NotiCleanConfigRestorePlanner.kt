/*
 * Plans a restore of a settings backup by comparing it with the local app state and returning a
 * plan that a caller can show and apply. buildPlan keys local filter presets and behaviors by
 * trimmed name and matches each backup entry against them. The per-entry helpers give each entry
 * an action: ADD, DIFF, SKIP_EQUAL or DELETE_LOCAL. The DIFF items then become the conflicts that
 * need a choice, and the ADD items become the lists of new names. resolveImportName and uniqueName
 * are separate helpers that pick the final name for an imported entry, based on a conflict policy
 * and a set of names already in use.
 */
package com.prinotra.app.settings.config

object NotiCleanConfigRestorePlanner {
    fun buildPlan(
        config: NotiCleanConfigFile,
        localPreferences: NotiCleanConfigPreferences,
        localUserPresets: List<NotiCleanConfigFilterPreset>,
        localUserBehaviors: List<NotiCleanConfigBehavior>,
        localUserFilterNames: Set<String>,
        localUserBehaviorNames: Set<String>,
        systemFilterNames: Set<String>,
        systemBehaviorNames: Set<String>,
    ): NotiCleanConfigRestorePlan {
        // Both sides are keyed by trimmed name, so " Work" and "Work" count as the same entry. If
        // two local entries trim to the same name, associateBy keeps the later one.
        val localPresetsByName = localUserPresets.associateBy { it.name.trim() }
        val localBehaviorsByName = localUserBehaviors.associateBy { it.name.trim() }
        // Blank backup names are left out of this set, so a local preset whose name is blank never
        // finds a match here and is always planned as DELETE_LOCAL.
        val backupFilterNames = config.filterPresets.map { it.name.trim() }.filter { it.isNotEmpty() }.toSet()
        val backupBehaviors = config.allBehaviors()
        val backupBehaviorNames = backupBehaviors.map { it.name.trim() }.filter { it.isNotEmpty() }.toSet()

        // The steps below compute the diffs and items first, because the conflicts and the
        // new-name lists are derived only from the items' actions.
        val preferenceDiffs = buildPreferenceDiffs(localPreferences, config.preferences)
        val presetItems = buildPresetItems(config, localPresetsByName, backupFilterNames, systemFilterNames)
        val behaviorItems = buildBehaviorItems(backupBehaviors, localBehaviorsByName, systemBehaviorNames, backupBehaviorNames)

        // Only DIFF items become conflicts: a local entry whose content differs, or a backup entry
        // whose name is a system preset name. Filter presets come before behaviors in the
        // resulting list.
        val conflicts =
            presetItems
                .filter { it.action == NotiCleanConfigPresetRestoreAction.DIFF }
                .map { item ->
                    NotiCleanConfigRestoreConflict(
                        kind = NotiCleanConfigEntryKind.FILTER_PRESET,
                        displayName = item.name,
                        backupName = item.name,
                        clashesWithSystemPreset = item.clashesWithSystemPreset,
                        localJson = item.localJson,
                        backupJson = item.backupJson,
                    )
                } +
                    behaviorItems
                        .filter { it.action == NotiCleanConfigPresetRestoreAction.DIFF }
                        .map { item ->
                            NotiCleanConfigRestoreConflict(
                                kind = NotiCleanConfigEntryKind.BEHAVIOR,
                                displayName = item.name,
                                backupName = item.name,
                                clashesWithSystemPreset = item.clashesWithSystemPreset,
                                localJson = item.localJson,
                                backupJson = item.backupJson,
                            )
                        }

        // distinctBy keeps the first conflict for each kind and name pair. If the backup holds the
        // same preset name twice, the user is asked about it only once, while presetItems still
        // has both entries.
        val duplicateChoices =
            conflicts
                .distinctBy { it.kind to it.backupName }
        val presetDiffConflictNames =
            duplicateChoices
                .filter { it.kind == NotiCleanConfigEntryKind.FILTER_PRESET }
                .map { it.backupName }
                .toSet()
        val behaviorDiffConflictNames =
            duplicateChoices
                .filter { it.kind == NotiCleanConfigEntryKind.BEHAVIOR }
                .map { it.backupName }
                .toSet()

        // ADD names keep the backup's order and are not deduplicated. Any name that also appears
        // among the conflicts is dropped, so a name never shows up both as new and as a conflict.
        val presetAddOrders =
            presetItems
                .filter { it.action == NotiCleanConfigPresetRestoreAction.ADD }
                .map { it.name }
                .filter { it !in presetDiffConflictNames }
        val behaviorAddOrders =
            behaviorItems
                .filter { it.action == NotiCleanConfigPresetRestoreAction.ADD }
                .map { it.name }
                .filter { it !in behaviorDiffConflictNames }

        return NotiCleanConfigRestorePlan(
            config = config,
            preferenceDiffs = preferenceDiffs,
            presetItems = presetItems,
            behaviorItems = behaviorItems,
            conflicts = duplicateChoices,
            newFilterPresetNames = presetAddOrders,
            newBehaviorNames = behaviorAddOrders,
        )
    }

    /**
     * Always returns exactly three diffs in a fixed order. The local and backup strings come from
     * the formatter and are for display. The matches flag compares the raw fields, so it does not
     * depend on how the values are formatted.
     */
    fun buildPreferenceDiffs(
        local: NotiCleanConfigPreferences,
        backup: NotiCleanConfigPreferences,
    ): List<NotiCleanConfigPreferenceDiff> =
        listOf(
            NotiCleanConfigPreferenceDiff(
                key = NotiCleanConfigPreferenceKey.DEFAULT_BEHAVIORS,
                local = NotiCleanConfigDiffFormatter.preferenceDefaultBehaviors(local),
                backup = NotiCleanConfigDiffFormatter.preferenceDefaultBehaviors(backup),
                matches = local.defaultBehaviors == backup.defaultBehaviors,
            ),
            NotiCleanConfigPreferenceDiff(
                key = NotiCleanConfigPreferenceKey.RETENTION,
                local = NotiCleanConfigDiffFormatter.preferenceRetention(local),
                backup = NotiCleanConfigDiffFormatter.preferenceRetention(backup),
                matches = local.retentionDays == backup.retentionDays,
            ),
            NotiCleanConfigPreferenceDiff(
                key = NotiCleanConfigPreferenceKey.INCLUDE_DEVICE_NAME,
                local = NotiCleanConfigDiffFormatter.preferenceIncludeDeviceName(local),
                backup = NotiCleanConfigDiffFormatter.preferenceIncludeDeviceName(backup),
                matches = local.linkingIncludeDeviceName == backup.linkingIncludeDeviceName,
            ),
        )

    /**
     * Returns one item per backup preset, in backup order, followed by one DELETE_LOCAL item per
     * local preset whose name is missing from the backup. Unlike behaviors, backup presets with
     * blank names are not skipped here.
     */
    private fun buildPresetItems(
        config: NotiCleanConfigFile,
        localPresetsByName: Map<String, NotiCleanConfigFilterPreset>,
        backupPresetNames: Set<String>,
        systemFilterNames: Set<String>,
    ): List<NotiCleanConfigPresetRestoreItem> {
        val fromBackup =
            config.filterPresets.map { backup ->
                val name = backup.name.trim()
                // This lookup uses the trimmed name because the map was keyed on trimmed names in
                // buildPlan.
                val local = localPresetsByName[name]
                val clashesWithSystemPreset = name in systemFilterNames
                // The linked behavior is compared apart from the preset, so a preset can be
                // SKIP_EQUAL while its linkedCompare is still DIFF_ASK or WOULD_ADD.
                val linkedCompare = compareLinked(local?.linkedBehavior, backup.linkedBehavior)
                when {
                    // A new name that clashes with nothing is added directly, and it carries no
                    // local JSON.
                    local == null && !clashesWithSystemPreset ->
                        NotiCleanConfigPresetRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.ADD,
                            name = name,
                            clashesWithSystemPreset = false,
                            backup = backup,
                            local = null,
                            backupJson = NotiCleanConfigDiffFormatter.filterPreset(backup),
                            linkedCompare = linkedCompare,
                            localLinkedBehavior = null,
                            backupLinkedBehavior = backup.linkedBehavior,
                            localLinkedBehaviorJson = null,
                            backupLinkedBehaviorJson = backup.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                        )
                    // There is no local user preset, but the name belongs to a system preset. The
                    // item is made a DIFF so that it goes through conflict resolution instead of
                    // being added silently.
                    local == null && clashesWithSystemPreset ->
                        NotiCleanConfigPresetRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.DIFF,
                            name = name,
                            clashesWithSystemPreset = true,
                            backup = backup,
                            local = null,
                            backupJson = NotiCleanConfigDiffFormatter.filterPreset(backup),
                            linkedCompare = linkedCompare,
                            localLinkedBehavior = null,
                            backupLinkedBehavior = backup.linkedBehavior,
                            localLinkedBehaviorJson = null,
                            backupLinkedBehaviorJson = backup.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                        )
                    // Equality ignores the linked behavior. This branch is checked after both null
                    // cases, so an equal local copy gives SKIP_EQUAL with the system clash flag
                    // cleared, even when the name is also a system preset name. No JSON is built
                    // because nothing needs to be shown.
                    local != null && local.contentEqualsIgnoringLinkedBehavior(backup) ->
                        NotiCleanConfigPresetRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.SKIP_EQUAL,
                            name = name,
                            clashesWithSystemPreset = false,
                            backup = backup,
                            local = local,
                            localJson = null,
                            backupJson = null,
                            linkedCompare = linkedCompare,
                            localLinkedBehavior = local.linkedBehavior,
                            backupLinkedBehavior = backup.linkedBehavior,
                            localLinkedBehaviorJson = local.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                            backupLinkedBehaviorJson = backup.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                        )
                    else ->
                        NotiCleanConfigPresetRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.DIFF,
                            name = name,
                            clashesWithSystemPreset = clashesWithSystemPreset,
                            backup = backup,
                            local = local,
                            localJson = local?.let { NotiCleanConfigDiffFormatter.filterPreset(it) },
                            backupJson = NotiCleanConfigDiffFormatter.filterPreset(backup),
                            linkedCompare = linkedCompare,
                            localLinkedBehavior = local?.linkedBehavior,
                            backupLinkedBehavior = backup.linkedBehavior,
                            localLinkedBehaviorJson = local?.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                            backupLinkedBehaviorJson = backup.linkedBehavior?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                        )
                }
            }
        // These are local presets that the backup lacks. Matching is by trimmed name against
        // backup names that are not blank.
        val deletes =
            localPresetsByName.values
                .filter { local -> local.name.trim() !in backupPresetNames }
                .map { local ->
                    val linked = local.linkedBehavior
                    // A deleted preset that had a linked behavior is marked WOULD_ADD, the same
                    // value compareLinked gives when only one side has a linked behavior. Without
                    // one it is NONE.
                    NotiCleanConfigPresetRestoreItem(
                        action = NotiCleanConfigPresetRestoreAction.DELETE_LOCAL,
                        name = local.name.trim(),
                        clashesWithSystemPreset = false,
                        backup = null,
                        local = local,
                        localJson = NotiCleanConfigDiffFormatter.filterPreset(local),
                        backupJson = null,
                        linkedCompare = if (linked == null) NotiCleanConfigLinkedBehaviorCompare.NONE else NotiCleanConfigLinkedBehaviorCompare.WOULD_ADD,
                        localLinkedBehavior = linked,
                        backupLinkedBehavior = null,
                        localLinkedBehaviorJson = linked?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                        backupLinkedBehaviorJson = null,
                    )
                }
        return fromBackup + deletes
    }

    /**
     * Works like buildPresetItems, but blank-named backup behaviors are dropped. The item also
     * records the name of the filter preset that the behavior belongs to.
     */
    private fun buildBehaviorItems(
        backupBehaviors: List<NotiCleanConfigBehavior>,
        localBehaviorsByName: Map<String, NotiCleanConfigBehavior>,
        systemBehaviorNames: Set<String>,
        backupBehaviorNames: Set<String>,
    ): List<NotiCleanConfigBehaviorRestoreItem> {
        val fromBackup =
            backupBehaviors.mapNotNull { backup ->
                val name = backup.name.trim()
                // Returning null from mapNotNull drops a blank-named entry, so it produces no item
                // at all rather than an ADD under an empty name.
                if (name.isEmpty()) return@mapNotNull null
                val local = localBehaviorsByName[name]
                val clashesWithSystemPreset = name in systemBehaviorNames
                when {
                    local == null && !clashesWithSystemPreset ->
                        NotiCleanConfigBehaviorRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.ADD,
                            name = name,
                            filterPresetName = backup.filterPresetName.trim(),
                            clashesWithSystemPreset = false,
                            backup = backup,
                            local = null,
                            backupJson = NotiCleanConfigDiffFormatter.behavior(backup),
                            localJson = null,
                        )
                    local == null && clashesWithSystemPreset ->
                        NotiCleanConfigBehaviorRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.DIFF,
                            name = name,
                            filterPresetName = backup.filterPresetName.trim(),
                            clashesWithSystemPreset = true,
                            backup = backup,
                            local = null,
                            backupJson = NotiCleanConfigDiffFormatter.behavior(backup),
                            localJson = null,
                        )
                    // Equality here ignores the embedded filter, which is the same test that
                    // compareLinked uses for linked behaviors.
                    local != null && local.contentEqualsIgnoringFilterEmbed(backup) ->
                        NotiCleanConfigBehaviorRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.SKIP_EQUAL,
                            name = name,
                            filterPresetName = backup.filterPresetName.trim(),
                            clashesWithSystemPreset = false,
                            backup = backup,
                            local = local,
                            localJson = null,
                            backupJson = null,
                        )
                    else ->
                        NotiCleanConfigBehaviorRestoreItem(
                            action = NotiCleanConfigPresetRestoreAction.DIFF,
                            name = name,
                            filterPresetName = backup.filterPresetName.trim().ifBlank { local?.filterPresetName.orEmpty() },
                            clashesWithSystemPreset = clashesWithSystemPreset,
                            backup = backup,
                            local = local,
                            localJson = local?.let { NotiCleanConfigDiffFormatter.behavior(it) },
                            backupJson = NotiCleanConfigDiffFormatter.behavior(backup),
                        )
                }
            }
        // Local behaviors missing from the backup's non-blank names get a DELETE_LOCAL item, which
        // shows the local JSON only.
        val deletes =
            localBehaviorsByName.values
                .filter { local -> local.name.trim() !in backupBehaviorNames }
                .map { local ->
                    NotiCleanConfigBehaviorRestoreItem(
                        action = NotiCleanConfigPresetRestoreAction.DELETE_LOCAL,
                        name = local.name.trim(),
                        filterPresetName = local.filterPresetName.trim(),
                        clashesWithSystemPreset = false,
                        backup = null,
                        local = local,
                        localJson = NotiCleanConfigDiffFormatter.behavior(local),
                        backupJson = null,
                    )
                }
        return fromBackup + deletes
    }

    /**
     * Checks, in order: both missing gives NONE, and exactly one missing gives WOULD_ADD whichever
     * side it is. When both are present, content equal with the embedded filter ignored gives
     * EQUAL_NOOP; otherwise DIFF_ASK.
     */
    private fun compareLinked(
        local: NotiCleanConfigBehavior?,
        backup: NotiCleanConfigBehavior?,
    ): NotiCleanConfigLinkedBehaviorCompare =
        when {
            local == null && backup == null -> NotiCleanConfigLinkedBehaviorCompare.NONE
            local == null && backup != null -> NotiCleanConfigLinkedBehaviorCompare.WOULD_ADD
            local != null && backup == null -> NotiCleanConfigLinkedBehaviorCompare.WOULD_ADD
            local != null && backup != null && local.contentEqualsIgnoringFilterEmbed(backup) -> {
                NotiCleanConfigLinkedBehaviorCompare.EQUAL_NOOP
            }
            else -> NotiCleanConfigLinkedBehaviorCompare.DIFF_ASK
        }

    /**
     * Returns the name to import under, or null when the entry should not be imported. The
     * takenNames set is read but not changed here.
     */
    fun resolveImportName(
        desiredName: String,
        takenNames: MutableSet<String>,
        policy: NotiCleanConfigConflictPolicy,
        clashesWithSystemPreset: Boolean,
    ): String? {
        val trimmed = desiredName.trim()
        // A blank name cannot be imported, whatever the policy.
        if (trimmed.isEmpty()) {
            return null
        }
        // A free name is kept as is under every policy.
        if (trimmed !in takenNames) {
            return trimmed
        }
        return when (policy) {
            // With SKIP, a taken name means the entry is not imported.
            NotiCleanConfigConflictPolicy.SKIP -> null
            // A system preset can't be replaced, so the import gets a free name instead.
            NotiCleanConfigConflictPolicy.REPLACE ->
                if (clashesWithSystemPreset) {
                    uniqueName(trimmed, takenNames)
                } else {
                    // The taken name is returned unchanged, and this means the existing entry is
                    // overwritten. For example, REPLACE with "Work" taken and no system clash
                    // gives "Work".
                    trimmed
                }
            // For example, with "Work" and "Work (2)" both taken, RENAME gives "Work (3)".
            NotiCleanConfigConflictPolicy.RENAME -> uniqueName(trimmed, takenNames)
        }
    }

    /**
     * Adds a suffix to desiredName until the result is not in takenNames. The input is not trimmed
     * here, unlike in resolveImportName.
     */
    fun uniqueName(
        desiredName: String,
        takenNames: Set<String>,
    ): String {
        if (desiredName !in takenNames) {
            return desiredName
        }
        // Numbering starts at 2, so the first copy reads as the second entry with that name. The
        // loop always ends, because a finite set cannot hold every numbered candidate.
        var index = 2
        while (true) {
            val candidate = "$desiredName ($index)"
            if (candidate !in takenNames) {
                return candidate
            }
            index++
        }
    }
}
