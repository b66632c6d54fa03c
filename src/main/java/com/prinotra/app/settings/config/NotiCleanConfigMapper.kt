/*
 * Stateless converter between the stored filter and behavior entities and the config DTOs, used in
 * both directions. For export, preferences are read from three providers, and each filter with its
 * relations becomes a preset whose child lists are sorted by orIndex. Behaviors are copied into
 * DTOs either with their owning filter's name or with that name left blank. For import, the
 * filter-entity builders and toBehaviorEntity all need a filterId from the caller, so the preset
 * row must exist before its children and behaviors can be built. No state is kept between calls.
 */
package com.prinotra.app.settings.config

import com.prinotra.app.data.notifications.storage.ExtendedFilterEntity
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.SpecificBehaviorEntity
import com.prinotra.app.data.notifications.storage.SpecificBehaviorWithFilter
import com.prinotra.app.data.notifications.storage.StateFilterEntity
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.RetentionPreferenceProvider

object NotiCleanConfigMapper {

    /**
     * The four default-behavior values are passed positionally, so their order must match the
     * NotiCleanConfigDefaultBehaviors constructor: this-device behavior, external behavior,
     * this-device repost priority, external repost priority. The repost priorities use ?. so an
     * unset priority is written as null rather than failing.
     */
    fun toPreferencesDto(
        retentionPreferenceProvider: RetentionPreferenceProvider,
        behaviorPreferenceProvider: BehaviorPreferenceProvider,
        linkingPreferenceProvider: LinkingPreferenceProvider,
    ): NotiCleanConfigPreferences = NotiCleanConfigPreferences(
        defaultBehaviors = NotiCleanConfigDefaultBehaviors(
            behaviorPreferenceProvider.thisDeviceBehavior.storageValue,
            behaviorPreferenceProvider.externalBehavior.storageValue,
            behaviorPreferenceProvider.thisDeviceRepostPriority?.storageValue,
            behaviorPreferenceProvider.externalRepostPriority?.storageValue,
        ),
        retentionDays = retentionPreferenceProvider.getRetentionDays(),
        linkingIncludeDeviceName = linkingPreferenceProvider.isIncludeDeviceName(),
    )

    /**
     * Copies every behavior field one to one and records the owning filter's name as
     * filterPresetName. The stored orderInList becomes the DTO's order.
     */
    fun toBehaviorDto(entry: SpecificBehaviorWithFilter): NotiCleanConfigBehavior =
        NotiCleanConfigBehavior(
            name = entry.behavior.name,
            order = entry.behavior.orderInList,
            enabled = entry.behavior.enabled,
            stopOnMatch = entry.behavior.stopOnMatch,
            handling = entry.behavior.handling,
            repostPriorityOverride = entry.behavior.repostPriorityOverride,
            syncDirective = entry.behavior.syncDirective,
            keepUntilManual = entry.behavior.keepUntilManual,
            filterPresetName = entry.filter.name,
        )

    /**
     * Identical to toBehaviorDto except that filterPresetName is left blank instead of taking the
     * filter's name. A field added to the behavior must be copied in both methods.
     */
    fun toLinkedBehaviorDto(entry: SpecificBehaviorWithFilter): NotiCleanConfigBehavior =
        NotiCleanConfigBehavior(
            name = entry.behavior.name,
            order = entry.behavior.orderInList,
            enabled = entry.behavior.enabled,
            stopOnMatch = entry.behavior.stopOnMatch,
            handling = entry.behavior.handling,
            repostPriorityOverride = entry.behavior.repostPriorityOverride,
            syncDirective = entry.behavior.syncDirective,
            keepUntilManual = entry.behavior.keepUntilManual,
            filterPresetName = "",
        )

    /**
     * Each child list is sorted by orIndex, so stored rows with orIndex 2, 0, 1 are exported as 0,
     * 1, 2 whatever order the query returned them in. linkedBehavior is not set here and stays
     * null.
     */
    fun toFilterPresetDto(filter: FeedFilterWithRelations): NotiCleanConfigFilterPreset =
        NotiCleanConfigFilterPreset(
            name = filter.name,
            textFilters = filter.textFilters.sortedBy { it.orIndex }.map(::toTextFilterDto),
            extendedFilters = filter.extendedFilters.sortedBy { it.orIndex }.map(::toExtendedFilterDto),
            stateFilters = filter.stateFilters.sortedBy { it.orIndex }.map(::toStateFilterDto),
        )

    /**
     * Each text filter is bound to the given filterId. orIndex is copied as given, not sorted or
     * renumbered, so gaps or duplicates in the file reach the entities unchanged.
     */
    fun toTextFilterEntities(filterId: Long, dto: NotiCleanConfigFilterPreset): List<TextFilterEntity> =
        dto.textFilters.map { item ->
            TextFilterEntity(
                filterId = filterId,
                orIndex = item.orIndex,
                title = item.title,
                text = item.text,
            )
        }

    /**
     * Same pattern as toTextFilterEntities: every list field is copied unchanged under the given
     * filterId, and no filtering or deduplication takes place.
     */
    fun toExtendedFilterEntities(filterId: Long, dto: NotiCleanConfigFilterPreset): List<ExtendedFilterEntity> =
        dto.extendedFilters.map { item ->
            ExtendedFilterEntity(
                filterId = filterId,
                orIndex = item.orIndex,
                appPackages = item.appPackages,
                categories = item.categories,
                priorities = item.priorities,
                origins = item.origins,
                deviceIds = item.deviceIds,
                channelIds = item.channelIds,
                hasActions = item.hasActions,
                actions = item.actions,
                isGrouping = item.isGrouping,
            )
        }

    /**
     * States, keep, behaviors and behaviorIds are copied exactly as they appear in the DTO. No
     * behavior id is remapped here.
     */
    fun toStateFilterEntities(filterId: Long, dto: NotiCleanConfigFilterPreset): List<StateFilterEntity> =
        dto.stateFilters.map { item ->
            StateFilterEntity(
                filterId = filterId,
                orIndex = item.orIndex,
                states = item.states,
                keep = item.keep,
                behaviors = item.behaviors,
                behaviorIds = item.behaviorIds,
            )
        }

    /**
     * Imported presets are always marked with origin "user", whatever their origin in the file.
     */
    fun toFilterPresetEntity(name: String): FeedFilterPresetEntity =
        FeedFilterPresetEntity(name = name, origin = "user")

    /**
     * The id and order come from the caller instead of the DTO, so the DTO's order is ignored
     * here and origin is always "user".
     */
    fun toBehaviorEntity(
        behaviorId: String,
        order: Int,
        dto: NotiCleanConfigBehavior,
        filterId: Long,
    ): SpecificBehaviorEntity = SpecificBehaviorEntity(
        id = behaviorId,
        orderInList = order,
        name = dto.name,
        origin = "user",
        enabled = dto.enabled,
        stopOnMatch = dto.stopOnMatch,
        filterId = filterId,
        handling = dto.handling,
        repostPriorityOverride = dto.repostPriorityOverride,
        syncDirective = dto.syncDirective,
        keepUntilManual = dto.keepUntilManual,
    )

    /**
     * Inverse of the text entity builder without filterId, since in the DTO a filter belongs to
     * its preset by nesting rather than by id.
     */
    private fun toTextFilterDto(entity: TextFilterEntity): NotiCleanConfigTextFilter =
        NotiCleanConfigTextFilter(
            orIndex = entity.orIndex,
            title = entity.title,
            text = entity.text,
        )

    /**
     * Field-for-field inverse of toExtendedFilterEntities minus filterId, so a new extended-filter
     * field has to be added in both places to survive an export and import round trip.
     */
    private fun toExtendedFilterDto(entity: ExtendedFilterEntity): NotiCleanConfigExtendedFilter =
        NotiCleanConfigExtendedFilter(
            orIndex = entity.orIndex,
            appPackages = entity.appPackages,
            categories = entity.categories,
            priorities = entity.priorities,
            origins = entity.origins,
            deviceIds = entity.deviceIds,
            channelIds = entity.channelIds,
            hasActions = entity.hasActions,
            actions = entity.actions,
            isGrouping = entity.isGrouping,
        )

    /**
     * Mirrors toStateFilterEntities without filterId, keeping behaviorIds as stored so an export
     * carries the same ids the database holds.
     */
    private fun toStateFilterDto(entity: StateFilterEntity): NotiCleanConfigStateFilter =
        NotiCleanConfigStateFilter(
            orIndex = entity.orIndex,
            states = entity.states,
            keep = entity.keep,
            behaviors = entity.behaviors,
            behaviorIds = entity.behaviorIds,
        )
}
