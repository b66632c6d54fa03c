/*
 * Builds an export file from the stored presets and behaviors, and leaves out anything whose
 * origin is "system". When exactly one exported behavior points at a preset, that behavior is
 * nested inside the preset. All other behaviors go into the top-level list as standalone entries.
 * The source device ID is trimmed, or stored as null when blank, so that a restore can remap IDs.
 */
package com.prinotra.app.settings.config

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter

object NotiCleanConfigExporter {

    fun build(
        preferences: NotiCleanConfigPreferences,
        filterPresets: List<FeedFilterWithRelations>,
        behaviors: List<SpecificBehaviorWithFilter>,
        sourceDeviceId: String,
        exportedAtMs: Long = System.currentTimeMillis(),
    ): NotiCleanConfigFile {
        val exportableBehaviors = behaviors.filter { it.behavior.origin != "system" }
        val exportablePresets = filterPresets.filter { it.origin != "system" }
        val behaviorsByFilterId = exportableBehaviors.groupBy { it.behavior.filterId }

        val presetDtos =
            exportablePresets.map { preset ->
                val linkedBehaviors = behaviorsByFilterId[preset.id].orEmpty()
                // Because of singleOrNull, a preset with zero behaviors, or two or more, gets no
                // link. For example, if two behaviors point at filter 7, both stay standalone.
                val linkedBehavior =
                    linkedBehaviors.singleOrNull()?.let(NotiCleanConfigMapper::toLinkedBehaviorDto)
                NotiCleanConfigMapper
                    .toFilterPresetDto(preset)
                    .copy(linkedBehavior = linkedBehavior)
            }

        val linkedFilterIds =
            presetDtos
                .mapIndexedNotNull { index, dto ->
                    if (dto.linkedBehavior != null) {
                        // The index lookup is valid because presetDtos was mapped one-to-one, in
                        // the same order, from exportablePresets.
                        exportablePresets[index].id
                    } else {
                        null
                    }
                }.toSet()

        val standaloneBehaviors =
            exportableBehaviors
                .filter { it.behavior.filterId !in linkedFilterIds }
                .map(NotiCleanConfigMapper::toBehaviorDto)

        return NotiCleanConfigFile(
            schemaVersion = 4,
            exportedAtMs = exportedAtMs,
            sourceDeviceId = sourceDeviceId.trim().takeIf { it.isNotEmpty() },
            preferences = preferences,
            filterPresets = presetDtos,
            behaviors = standaloneBehaviors,
        )
    }
}
