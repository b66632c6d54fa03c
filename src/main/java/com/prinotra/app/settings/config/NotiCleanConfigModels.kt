/*
 * Extension helpers over the config models. The flat accessors read fields straight out of
 * defaultBehaviors. allBehaviors builds one list from preset-linked behaviors followed by
 * standalone ones. The two comparers check content equality on trimmed names plus a fixed set of
 * fields.
 */
package com.prinotra.app.settings.config

/**
 * Returns the nested value unchanged.
 */
fun NotiCleanConfigPreferences.flatThisDeviceBehavior(): String = defaultBehaviors.thisDeviceBehavior

fun NotiCleanConfigPreferences.flatExternalBehavior(): String = defaultBehaviors.externalBehavior

/**
 * Nullable; a null priority in defaultBehaviors comes back as null.
 */
fun NotiCleanConfigPreferences.flatThisDeviceRepostPriority(): String? =
    defaultBehaviors.thisDeviceRepostPriority

fun NotiCleanConfigPreferences.flatExternalRepostPriority(): String? =
    defaultBehaviors.externalRepostPriority

/** 过滤预设内嵌的联动行为（以预设名称为其过滤预设引用）+ 独立行为表；结果中的内嵌过滤均清空。 */
fun NotiCleanConfigFile.allBehaviors(): List<NotiCleanConfigBehavior> =
    filterPresets.mapNotNull { preset ->
        preset.linkedBehavior?.copy(filterPresetName = preset.name.trim(), filter = null)
    } + behaviors.map { it.copy(filter = null) }

/**
 * 过滤预设是否内容一致（忽略内嵌联动行为）。
 */
fun NotiCleanConfigFilterPreset.contentEqualsIgnoringLinkedBehavior(
    other: NotiCleanConfigFilterPreset,
): Boolean {
    // Names that differ only in surrounding whitespace count as equal; the three filter
    // collections must be equal by their own equals.
    return name.trim() == other.name.trim() &&
        textFilters == other.textFilters &&
        extendedFilters == other.extendedFilters &&
        stateFilters == other.stateFilters
}

/**
 * 行为是否内容一致（只比较名称与处理设置，忽略 id、内嵌过滤等）。
 */
fun NotiCleanConfigBehavior.contentEqualsIgnoringFilterEmbed(other: NotiCleanConfigBehavior): Boolean {
    // Handling and syncDirective use their own equals, so any difference nested inside them makes
    // the behaviors unequal.
    return name.trim() == other.name.trim() &&
        enabled == other.enabled &&
        stopOnMatch == other.stopOnMatch &&
        handling == other.handling &&
        repostPriorityOverride == other.repostPriorityOverride &&
        syncDirective == other.syncDirective &&
        keepUntilManual == other.keepUntilManual
}
