/*
 * Restores a parsed backup config into the local notification database and preference stores,
 * following the user's restore choices. apply works in a fixed order: preferences, then deletion
 * of chosen local presets and behaviors, then filter presets, then behaviors, and finally
 * reindexing of behavior order. Name sets read at the start decide which backup entries are
 * eligible and whether REPLACE reuses a local row. The occupied-name sets are read after the
 * deletions and grow with each import, so later imports see earlier ones. Each imported filter
 * preset yields an ImportedFilterRef, which behaviors then use to link to their filter row.
 */
package com.prinotra.app.settings.config

import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.ExternalNotificationBehavior
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.RetentionPreferenceProvider
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import java.util.UUID

/**
 * Holds no state between calls; all per-restore state lives in locals of apply and is passed down
 * to the helpers.
 */
class NotiCleanConfigRestorer(
    private val notificationDao: NotificationDao,
    private val retentionPreferenceProvider: RetentionPreferenceProvider,
    private val behaviorPreferenceProvider: BehaviorPreferenceProvider,
    private val linkingPreferenceProvider: LinkingPreferenceProvider
) {

    /**
     * The final local name and row id of a filter preset after restore, which behaviors use to
     * point at their filter.
     */
    private data class ImportedFilterRef(
        val name: String,
        val id: Long
    )

    /**
     * Throws IllegalStateException when an eligible behavior's filter preset was not imported or
     * resolved earlier in this call; by then the preference and deletion steps have already run.
     */
    suspend fun apply(config: NotiCleanConfigFile, choices: NotiCleanConfigRestoreApplyChoices) {
        val decisions = choices.conflictDecisions
        /**
         * These four sets are read before any deletion, so a preset or behavior deleted below
         * still counts as locally known for the eligibility filters.
         */
        val localUserFilterNames = notificationDao.listUserFeedFilterPresetNames().toSet()
        val localUserBehaviorNames = notificationDao.listUserSpecificBehaviorNames().toSet()
        val systemFilterNames = notificationDao.listSystemFeedFilterPresetNames().toSet()
        val systemBehaviorNames = notificationDao.listSystemSpecificBehaviorNames().toSet()
        /**
         * Keys use trimmed backup names, so " Work" and "Work" share one decision; if two
         * decisions have the same key, associateBy keeps the last one.
         */
        val decisionByKey = decisions.associateBy { it.kind to it.backupName.trim() }
        val conflictKeys = decisions.map { it.kind to it.backupName.trim() }.toSet()

        /**
         * Preferences are written first and do not depend on any preset or behavior step below.
         */
        applyPreferences(config.preferences, choices.preferenceDecisions)

        /**
         * Each preset is deleted by trimmed name together with its dependent rows, through the
         * DAO's cascade method.
         */
        choices.deleteLocalPresetNames.forEach { presetName ->
            notificationDao.deleteUserFeedFilterPresetCascade(presetName.trim())
        }
        /**
         * Names with no matching local behavior are skipped silently.
         */
        choices.deleteLocalBehaviorNames.forEach { behaviorName ->
            val id = notificationDao.getUserSpecificBehaviorIdByName(behaviorName.trim()) ?: return@forEach
            notificationDao.deleteUserSpecificBehaviorById(id)
        }

        /**
         * Read after the deletions, so the names of deleted rows can be reused. Example: local
         * user {A, B}, system {S}, delete B, giving occupied {A, S}.
         */
        val occupiedPresetNames = (
            notificationDao.listUserFeedFilterPresetNames() + systemFilterNames
            ).toMutableSet()
        val occupiedBehaviorNames = (
            notificationDao.listUserSpecificBehaviorNames() + systemBehaviorNames
            ).toMutableSet()

        /**
         * Keyed by trimmed backup name and filled only for presets that were imported or resolved;
         * the behavior loop looks filters up here.
         */
        val importedFilterRefsByBackupName = mutableMapOf<String, ImportedFilterRef>()
        config.filterPresets
            .filter {
                val trimmedName = it.name.trim()
                // A preset is eligible if it collides with a local user or system preset, or if
                // the user picked it for adding; other backup presets are ignored.
                trimmedName in localUserFilterNames ||
                    trimmedName in systemFilterNames ||
                    trimmedName in choices.addPresetNames
            }
            .forEach { presetDto ->
                val backupName = presetDto.name.trim()
                val conflictPolicy = resolvePolicy(
                    NotiCleanConfigEntryKind.FILTER_PRESET,
                    backupName,
                    decisionByKey,
                    conflictKeys
                )
                // A null result means the preset was skipped or got no name, so no ref is recorded
                // and any behavior pointing at it fails below.
                val importedRef = applyFilterPreset(
                    presetDto = presetDto,
                    policy = conflictPolicy,
                    localUserFilterNames = localUserFilterNames,
                    systemFilterNames = systemFilterNames,
                    reservedFilterNames = occupiedPresetNames
                ) ?: return@forEach
                importedFilterRefsByBackupName[backupName] = importedRef
            }

        // A behavior is restored only if its filter preset and its own name are known locally or chosen for import.
        config.allBehaviors()
            .filter {
                val backupName = it.name.trim()
                val filterName = it.filterPresetName.trim()
                (
                    filterName.isBlank() ||
                        filterName in localUserFilterNames ||
                        filterName in systemFilterNames ||
                        filterName in choices.addPresetNames
                    ) &&
                    (
                        backupName in localUserBehaviorNames ||
                            backupName in systemBehaviorNames ||
                            backupName in choices.addBehaviorNames
                        )
            }
            .forEach { behaviorDto ->
                val backupName = behaviorDto.name.trim()
                val effectivePolicy = resolvePolicy(
                    NotiCleanConfigEntryKind.BEHAVIOR,
                    backupName,
                    decisionByKey,
                    conflictKeys
                )
                // A blank filter name passes the filter above, but it still needs an entry under
                // the blank key here, or this throws.
                val importedFilterRef = importedFilterRefsByBackupName[behaviorDto.filterPresetName.trim()]
                    ?: error(
                        "Behavior '$backupName' refers to missing filter '${behaviorDto.filterPresetName.trim()}'."
                    )
                applyBehavior(
                    behaviorDto = behaviorDto,
                    policy = effectivePolicy,
                    localUserBehaviorNames = localUserBehaviorNames,
                    systemBehaviorNames = systemBehaviorNames,
                    importedFilterRef = importedFilterRef,
                    reservedBehaviorNames = occupiedBehaviorNames
                )
            }

        /**
         * Runs once after all upserts, because imported behaviors keep the order values from the
         * backup and may clash with local ones.
         */
        notificationDao.reindexUserSpecificBehaviorOrders()
    }

    /**
     * Example: a decision (FILTER_PRESET, "Work") with RENAME gives RENAME for "Work"; "Home" with
     * no decision gives REPLACE. SKIP is returned only for a listed key whose decision has no
     * policy.
     */
    private fun resolvePolicy(
        kind: NotiCleanConfigEntryKind,
        backupName: String,
        decisionByKey: Map<Pair<NotiCleanConfigEntryKind, String>, NotiCleanConfigRestoreDecision>,
        conflictKeys: Set<Pair<NotiCleanConfigEntryKind, String>>
    ): NotiCleanConfigConflictPolicy {
        val key = kind to backupName
        decisionByKey[key]?.policy?.let { return it }
        return if (key in conflictKeys) {
            NotiCleanConfigConflictPolicy.SKIP
        } else {
            NotiCleanConfigConflictPolicy.REPLACE
        }
    }

    private fun applyPreferences(
        preferences: NotiCleanConfigPreferences,
        decisions: Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>
    ) {
        if (shouldApplyPreference(NotiCleanConfigPreferenceKey.RETENTION, decisions)) {
            retentionPreferenceProvider.setRetentionDays(preferences.retentionDays)
        }
        if (shouldApplyPreference(NotiCleanConfigPreferenceKey.DEFAULT_BEHAVIORS, decisions)) {
            // Both behaviors and both repost priorities are written together under the single
            // DEFAULT_BEHAVIORS decision; a null stored priority is written as null and is not
            // skipped.
            behaviorPreferenceProvider.thisDeviceBehavior = (
                ThisDeviceNotificationBehavior.fromStorage(
                    preferences.flatThisDeviceBehavior()
                )
            )
            behaviorPreferenceProvider.externalBehavior = (
                ExternalNotificationBehavior.fromStorage(
                    preferences.flatExternalBehavior()
                )
            )
            behaviorPreferenceProvider.thisDeviceRepostPriority = (
                preferences.flatThisDeviceRepostPriority()?.let(RepostNotificationPriority::fromStorage)
            )
            behaviorPreferenceProvider.externalRepostPriority = (
                preferences.flatExternalRepostPriority()?.let(RepostNotificationPriority::fromStorage)
            )
        }
        if (shouldApplyPreference(NotiCleanConfigPreferenceKey.INCLUDE_DEVICE_NAME, decisions)) {
            linkingPreferenceProvider.setIncludeDeviceName(preferences.linkingIncludeDeviceName)
        }
    }

    private fun shouldApplyPreference(
        key: NotiCleanConfigPreferenceKey,
        decisions: Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>
    ): Boolean {
        // A preference with no decision in the map is left unchanged; only an explicit
        // APPLY_BACKUP applies it.
        return decisions[key] == NotiCleanConfigPreferenceDecision.APPLY_BACKUP
    }

    private suspend fun applyFilterPreset(
        presetDto: NotiCleanConfigFilterPreset,
        policy: NotiCleanConfigConflictPolicy,
        localUserFilterNames: Set<String>,
        systemFilterNames: Set<String>,
        reservedFilterNames: MutableSet<String>
    ): ImportedFilterRef? {
        val sourceName = presetDto.name.trim()

        // SKIP writes nothing but still links to an existing preset of that name through a lookup
        // that is not limited to user presets, so behaviors can point at it; null if no such row
        // exists.
        if (policy == NotiCleanConfigConflictPolicy.SKIP) {
            val presetId = notificationDao.getFeedFilterPresetIdByName(sourceName) ?: return null
            return ImportedFilterRef(name = sourceName, id = presetId)
        }

        // The planner picks the final name from the names taken so far and the system-name clash;
        // null means the preset is not imported.
        val targetName = NotiCleanConfigRestorePlanner.resolveImportName(
            desiredName = sourceName,
            takenNames = reservedFilterNames,
            policy = policy,
            clashesWithSystemPreset = sourceName in systemFilterNames
        ) ?: return null

        // Only REPLACE reuses the local user row, and its children are overwritten. RENAME adds a
        // new row beside the local one.
        val existingId = if (
            sourceName in localUserFilterNames &&
            policy == NotiCleanConfigConflictPolicy.REPLACE
        ) {
            notificationDao.getUserFeedFilterPresetIdByName(sourceName)
        } else {
            null
        }

        // When the local row was deleted earlier in this run, the lookup above returns null and a
        // new row is inserted under the target name.
        val presetId = if (existingId != null) {
            existingId
        } else {
            val presetEntity = NotiCleanConfigMapper.toFilterPresetEntity(targetName)
            notificationDao.insertFeedFilterPreset(presetEntity)
        }

        // Passes the target name so the row's name is updated to the name it was imported under.
        replaceFilterChildren(presetId, presetDto.copy(name = targetName))
        // Reserving the name here makes later presets in the same run see it as taken.
        reservedFilterNames.add(targetName)
        return ImportedFilterRef(name = targetName, id = presetId)
    }

    private suspend fun applyBehavior(
        behaviorDto: NotiCleanConfigBehavior,
        policy: NotiCleanConfigConflictPolicy,
        localUserBehaviorNames: Set<String>,
        systemBehaviorNames: Set<String>,
        importedFilterRef: ImportedFilterRef,
        reservedBehaviorNames: MutableSet<String>
    ) {
        // Unlike presets, a skipped behavior is not linked or touched at all.
        if (policy == NotiCleanConfigConflictPolicy.SKIP) return

        val sourceName = behaviorDto.name.trim()
        val targetName = NotiCleanConfigRestorePlanner.resolveImportName(
            desiredName = sourceName,
            takenNames = reservedBehaviorNames,
            policy = policy,
            clashesWithSystemPreset = sourceName in systemBehaviorNames
        ) ?: return

        val existingId = if (
            sourceName in localUserBehaviorNames &&
            policy == NotiCleanConfigConflictPolicy.REPLACE
        ) {
            notificationDao.getUserSpecificBehaviorIdByName(sourceName)
        } else {
            null
        }

        // Behavior ids are strings; a new row gets a random UUID, while REPLACE on an existing
        // local behavior keeps its id so the upsert overwrites it.
        val behaviorId = existingId ?: UUID.randomUUID().toString()
        val entity = NotiCleanConfigMapper.toBehaviorEntity(
            behaviorId = behaviorId,
            order = behaviorDto.order,
            dto = behaviorDto.copy(
                name = targetName,
                filterPresetName = importedFilterRef.name
            ),
            filterId = importedFilterRef.id
        )
        // Written as an upsert, so one call covers both the reused id and the new UUID.
        notificationDao.upsertSpecificBehavior(entity)
        reservedBehaviorNames.add(targetName)
    }

    /**
     * Each of the three filter child tables is fully replaced for the preset id with rows built
     * from the backup DTO.
     */
    private suspend fun replaceFilterChildren(
        presetId: Long,
        presetDto: NotiCleanConfigFilterPreset
    ) {
        notificationDao.replaceTextFiltersForPreset(
            filterId = presetId,
            entities = NotiCleanConfigMapper.toTextFilterEntities(presetId, presetDto)
        )
        notificationDao.replaceExtendedFiltersForPreset(
            filterId = presetId,
            entities = NotiCleanConfigMapper.toExtendedFilterEntities(presetId, presetDto)
        )
        notificationDao.replaceStateFiltersForPreset(
            filterId = presetId,
            entities = NotiCleanConfigMapper.toStateFilterEntities(presetId, presetDto)
        )
        // A blank name leaves the row's current name as it is.
        if (presetDto.name.isBlank()) return
        notificationDao.updateFeedFilterPresetNameById(presetId, presetDto.name)
    }
}
