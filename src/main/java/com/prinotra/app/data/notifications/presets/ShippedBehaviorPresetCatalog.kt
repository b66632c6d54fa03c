/*
 * Defines the fixed set of notification behavior presets the app ships, each pairing a filter with
 * the handling applied to matching notifications. Named specs are gathered into one ordered list,
 * which is then split by kind into default and system presets that callers can look up by behavior
 * id. Default presets share a name prefix and an id prefix, and isDefaultBehaviorId relies on the
 * id prefix. All values are built once, when the object is first accessed.
 */
package com.prinotra.app.data.notifications.presets

import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.data.notifications.storage.encodeTextMatchersAsRegex

object ShippedBehaviorPresetCatalog {

    /**
     * Prepended to both filterName and behaviorName of the three DEFAULT presets; system presets
     * do not use it.
     */
    const val SHIPPED_USER_PRESET_PREFIX: String = "(!) "

    /**
     * Behavior ids are the keys that saved rules are matched on, so renaming one means a rule
     * stored under the old id is no longer paired with its preset.
     */
    const val DEFAULT_LOCAL_MSG_BEHAVIOR_ID: String = "default-local-msg-store-force-out"

    const val DEFAULT_EXTERNAL_BEHAVIOR_ID: String = "default-external-repost-keep-max"

    const val DEFAULT_TRANSPORT_BEHAVIOR_ID: String = "default-transport-ignore"

    const val SYSTEM_NOTI_CLEAN_BEHAVIOR_ID: String = "system-noti-clean-repost-pin"

    const val SYSTEM_IGNORE_NO_TITLE_NO_BODY_BEHAVIOR_ID: String =
        "system-ignore-no-title-no-body"

    const val SYSTEM_IGNORE_GROUP_BEHAVIOR_ID: String =
        "system-ignore-group-notifications"

    /**
     * Built once and shared by the title and text fields of the no-title/no-body preset; it
     * encodes a single IS_BLANK matcher with the storage encoding.
     */
    private val blankTextMatcherRegex: String = encodeTextMatchersAsRegex(
        listOf(TextMatcher(value = "", mode = TextMatchMode.IS_BLANK)),
    )

    /**
     * Matches message-category notifications whose origin is LOCAL, stores them and forces
     * outbound sync.
     */
    private val localMessageSpec = ShippedBehaviorPreset(
        behaviorId = DEFAULT_LOCAL_MSG_BEHAVIOR_ID,
        kind = PresetKind.DEFAULT,
        filterName = "${SHIPPED_USER_PRESET_PREFIX}Message • Local : Store • Force out",
        behaviorName = "${SHIPPED_USER_PRESET_PREFIX}Message • Local",
        filterOrigin = "user",
        systemOrderInList = 0,
        handling = "STORE",
        syncDirective = "FORCE_OUTBOUND_PRIORITY_0",
        extendedFilter = ShippedExtendedFilterSpec(
            categories = "msg",
            origins = "LOCAL",
        ),
        restoreDescription = "Store local message-category notifications and force immediate outbound sync.",
    )

    /**
     * The only DEFAULT preset that sets repostPriorityOverride and keepUntilManual, so it is the
     * only one whose matcher check depends on those values.
     */
    private val externalMessageSpec = ShippedBehaviorPreset(
        behaviorId = DEFAULT_EXTERNAL_BEHAVIOR_ID,
        kind = PresetKind.DEFAULT,
        filterName = "${SHIPPED_USER_PRESET_PREFIX}Message • External : Repost • Keep",
        behaviorName = "${SHIPPED_USER_PRESET_PREFIX}Message • External",
        filterOrigin = "user",
        systemOrderInList = 0,
        handling = "REPOST",
        repostPriorityOverride = "MAX",
        syncDirective = "FOLLOW_DEFAULT",
        keepUntilManual = true,
        extendedFilter = ShippedExtendedFilterSpec(
            categories = "msg",
            origins = "EXTERNAL",
        ),
        restoreDescription = "Repost external message-category notifications with high priority and keep until manual dismiss.",
    )

    private val transportSpec = ShippedBehaviorPreset(
        behaviorId = DEFAULT_TRANSPORT_BEHAVIOR_ID,
        kind = PresetKind.DEFAULT,
        filterName = "${SHIPPED_USER_PRESET_PREFIX}Transport : Ignore",
        behaviorName = "${SHIPPED_USER_PRESET_PREFIX}Transport",
        filterOrigin = "user",
        systemOrderInList = 0,
        handling = "IGNORE",
        syncDirective = "FOLLOW_DEFAULT",
        extendedFilter = ShippedExtendedFilterSpec(
            categories = "transport",
        ),
        restoreDescription = "Ignore transit and ride-share notifications (transport category).",
    )

    /**
     * System preset selected by origin alone; it has no category, so every NOTI_CLEAN notification
     * is reposted and kept.
     */
    private val notiCleanSpec = ShippedBehaviorPreset(
        behaviorId = SYSTEM_NOTI_CLEAN_BEHAVIOR_ID,
        kind = PresetKind.SYSTEM,
        filterName = "Noti-Clean Pin + Repost",
        behaviorName = "Noti-Clean",
        filterOrigin = "system",
        systemOrderInList = 0,
        handling = "REPOST",
        syncDirective = "FOLLOW_DEFAULT",
        keepUntilManual = true,
        extendedFilter = ShippedExtendedFilterSpec(
            origins = "NOTI_CLEAN",
        ),
    )

    /**
     * System presets come first, ordered 0, 1, 2 by systemOrderInList, followed by the defaults,
     * all at 0; the filtered lists below keep this order.
     */
    private val shippedPresetSpecs: List<ShippedBehaviorPreset> = listOf(
        notiCleanSpec,
        ShippedBehaviorPreset(
            behaviorId = SYSTEM_IGNORE_NO_TITLE_NO_BODY_BEHAVIOR_ID,
            kind = PresetKind.SYSTEM,
            filterName = "Ignore No Title/No Body",
            behaviorName = "No Title/No Body",
            filterOrigin = "system",
            systemOrderInList = 1,
            handling = "IGNORE",
            syncDirective = "FOLLOW_DEFAULT",
            extendedFilter = ShippedExtendedFilterSpec(
                hasActions = "NO_ACTIONS",
            ),
            textFilter = ShippedTextFilterSpec(
                text = blankTextMatcherRegex,
                title = blankTextMatcherRegex,
            ),
        ),
        ShippedBehaviorPreset(
            behaviorId = SYSTEM_IGNORE_GROUP_BEHAVIOR_ID,
            kind = PresetKind.SYSTEM,
            filterName = "Ignore Group Notifications",
            behaviorName = "Group Notifications",
            filterOrigin = "system",
            systemOrderInList = 2,
            handling = "IGNORE",
            syncDirective = "FOLLOW_DEFAULT",
            extendedFilter = ShippedExtendedFilterSpec(
                isGrouping = "IS_GROUPING",
            ),
        ),
        transportSpec,
        externalMessageSpec,
        localMessageSpec,
    )

    /**
     * The same list instance as shippedPresetSpecs, not a copy.
     */
    val ALL: List<ShippedBehaviorPreset> = shippedPresetSpecs

    /**
     * Three entries, in list order: transport, external message, local message.
     */
    val DEFAULT_PRESETS: List<ShippedBehaviorPreset> =
        ALL.filter { it.kind == PresetKind.DEFAULT }

    /**
     * Three entries: noti-clean, no title/no body, group notifications.
     */
    val SYSTEM_PRESETS: List<ShippedBehaviorPreset> =
        ALL.filter { it.kind == PresetKind.SYSTEM }

    /**
     * Only a prefix check, so an id such as "default-other" returns true even though no preset has
     * that id.
     */
    fun isDefaultBehaviorId(id: String): Boolean = id.startsWith("default-")

    /**
     * Linear scan that returns null for an unknown id; catalog ids are all distinct, so the first
     * match is the only one.
     */
    fun presetForBehaviorId(id: String): ShippedBehaviorPreset? =
        ALL.find { it.behaviorId == id }
}
