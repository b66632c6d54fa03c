/*
 * Exports the retention, behavior and linking preferences, feed filter presets and specific
 * behaviors into a config object or JSON string, and restores such JSON on this device. Every
 * decoded input first goes through the device-id remapper with the local device id. The remapped
 * config is then either compared with local user and system data to build a restore plan, or
 * handed with the user's choices to the restorer. Nothing here requires buildRestorePlan to run
 * before applyRestore, and each call decodes the JSON again.
 */
package com.prinotra.app.settings.config

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.RetentionPreferenceProvider

class NotiCleanConfigService(
    private val notificationDao: NotificationDao,
    private val retentionPreferenceProvider: RetentionPreferenceProvider,
    private val behaviorPreferenceProvider: BehaviorPreferenceProvider,
    private val linkingPreferenceProvider: LinkingPreferenceProvider,
    private val deviceIdProvider: DeviceIdProvider,
    private val codec: NotiCleanConfigCodec = NotiCleanConfigCodec(),
) {
    /**
     * Built once from the same DAO and preference providers as the service, so restores write to
     * the same stores that exports and plans read; it does not get the device id provider.
     */
    private val restorer = NotiCleanConfigRestorer(
        notificationDao = notificationDao,
        retentionPreferenceProvider = retentionPreferenceProvider,
        behaviorPreferenceProvider = behaviorPreferenceProvider,
        linkingPreferenceProvider = linkingPreferenceProvider,
    )

    suspend fun exportConfig(): NotiCleanConfigFile {
        // The export carries this device's id, which getOrCreateDeviceId may create on the first
        // call.
        return NotiCleanConfigExporter.build(
            preferences = NotiCleanConfigMapper.toPreferencesDto(
                retentionPreferenceProvider = retentionPreferenceProvider,
                behaviorPreferenceProvider = behaviorPreferenceProvider,
                linkingPreferenceProvider = linkingPreferenceProvider,
            ),
            filterPresets = notificationDao.listFeedFilterPresets(),
            behaviors = notificationDao.listSpecificBehaviorsWithFilters(),
            sourceDeviceId = deviceIdProvider.getOrCreateDeviceId(),
        )
    }

    suspend fun exportConfigJson(): String {
        val config = exportConfig()
        return codec.encode(config)
    }

    suspend fun buildRestorePlan(rawJson: String): NotiCleanConfigRestorePlan {
        // Plan and apply both prepare the config the same way, so the plan describes the data that
        // applyRestore will actually write.
        val config = prepareConfigForLocalDevice(codec.decode(rawJson))
        // Local user behaviors exclude origin "system", and system names are passed as separate
        // sets; duplicate names in any DAO list collapse into one set entry.
        return NotiCleanConfigRestorePlanner.buildPlan(
            config = config,
            localPreferences = NotiCleanConfigMapper.toPreferencesDto(
                retentionPreferenceProvider = retentionPreferenceProvider,
                behaviorPreferenceProvider = behaviorPreferenceProvider,
                linkingPreferenceProvider = linkingPreferenceProvider,
            ),
            localUserPresets = buildLocalUserPresetsWithLinkedBehaviors(),
            localUserBehaviors = notificationDao
                .listSpecificBehaviorsWithFilters()
                .filter { it.behavior.origin != "system" }
                .map(NotiCleanConfigMapper::toBehaviorDto),
            localUserFilterNames = notificationDao.listUserFeedFilterPresetNames().toSet(),
            localUserBehaviorNames = notificationDao.listUserSpecificBehaviorNames().toSet(),
            systemFilterNames = notificationDao.listSystemFeedFilterPresetNames().toSet(),
            systemBehaviorNames = notificationDao.listSystemSpecificBehaviorNames().toSet(),
        )
    }

    suspend fun applyRestore(rawJson: String, choices: NotiCleanConfigRestoreApplyChoices) {
        val config = prepareConfigForLocalDevice(codec.decode(rawJson))
        restorer.apply(config, choices)
    }

    private fun prepareConfigForLocalDevice(config: NotiCleanConfigFile): NotiCleanConfigFile {
        return NotiCleanConfigDeviceIdRemapper.remapForRestore(
            config = config,
            localDeviceId = deviceIdProvider.getOrCreateDeviceId(),
        )
    }

    /**
     * Builds DTOs for user presets only, for the planner. System behaviors are dropped before
     * grouping, so a system behavior on a user preset does not count. For example, one user and
     * one system behavior on a preset still yields a linked behavior, while two user behaviors
     * yield null.
     */
    private suspend fun buildLocalUserPresetsWithLinkedBehaviors(): List<NotiCleanConfigFilterPreset> {
        val presets = notificationDao.listFeedFilterPresets().filter { it.origin != "system" }
        val linkedBehaviorsByFilter = notificationDao
            .listSpecificBehaviorsWithFilters()
            .filter { it.behavior.origin != "system" }
            .groupBy { it.behavior.filterId }

        // A behavior is attached only when exactly one user behavior is linked to the preset.
        return presets.map { preset ->
            NotiCleanConfigMapper.toFilterPresetDto(preset).copy(
                linkedBehavior = linkedBehaviorsByFilter[preset.id].orEmpty().singleOrNull()?.let(NotiCleanConfigMapper::toLinkedBehaviorDto),
            )
        }
    }
}
