/*
 * Sorts locale string keys into a group and a section, each with a sort order and a derived title
 * key, so the Language Pack editor can show keys grouped by screen. resolve normalises the key and
 * picks a group by prefix. It then hands the key to that group's section resolver. Every resolver
 * is a when-chain where the first matching prefix wins, so narrower prefixes must stay above
 * broader ones. The object holds no mutable state.
 */
package com.prinotra.app.data.language

/**
 * Maps app locale keys to numbered GUI placement (group + section) for Language Pack editing.
 */
object LanguagePackGuiStructure {
    /**
     * id goes into title keys and into Section.groupId. order is a sort key with gaps of 10, and
     * OTHER at 99 sorts after every other group.
     */
    enum class Group(val id: String, val order: Int) {
        SCR_MAIN("scr_main", 0),
        SCR_HOME("scr_home", 10),
        SCR_NOTIFICATION_FEED("scr_notification_feed", 20),
        SCR_SETTINGS("scr_settings", 30),
        SYSTEM_ANDROID_NOTIFICATION("system_android_notification", 40),
        OTHER("other", 99),
        ;

        /**
         * Builds the same string as groupTitleKey(id), but the two build it separately, so a
         * change to the key format must be made in both places.
         */
        val titleKey: String
            get() = "app.settings.language.edit_pack.group.$id"
    }

    /**
     * groupId is a plain string rather than a Group, and the resolvers fill it from Group.id.
     * order ranks a section within its group, with 99 used for each group's catch-all section.
     */
    data class Section(
        val groupId: String,
        val id: String,
        val order: Int,
    ) {
        val titleKey: String
            get() = "app.settings.language.edit_pack.section.$groupId.$id"
    }

    data class Placement(
        val group: Group,
        val section: Section,
    )

    /**
     * Worked example: "app.feed.detail.label.posted" becomes "feed.detail.label.posted" and lands
     * in SCR_NOTIFICATION_FEED. It does not start with "feed.detail.section.", so the label
     * resolver matches ".label.posted" and returns exp_detail_section_timing with order 24.
     */
    fun resolve(key: String): Placement {
        /**
         * The prefix is removed before lowercasing, so only a lowercase "app." prefix is stripped.
         */
        val k = key.withoutAppPrefix().lowercase()
        val group = resolveGroup(k)
        val section = resolveSection(group, k)
        return Placement(group = group, section = section)
    }

    fun groupTitleKey(groupId: String): String = "app.settings.language.edit_pack.group.$groupId"

    fun sectionTitleKey(groupId: String, sectionId: String): String =
        "app.settings.language.edit_pack.section.$groupId.$sectionId"

    /**
     * Only one leading "app." is removed, so "app.app.x" becomes "app.x".
     */
    private fun String.withoutAppPrefix(): String =
        if (startsWith("app.")) removePrefix("app.") else this

    /**
     * Only "main.nav." counts for the main screen, not "main." in general. Bare "support." keys go
     * to the home group and bare "behavior." keys go to settings. Any key matching none of these
     * prefixes, such as "status.other.x", goes to OTHER.
     */
    private fun resolveGroup(key: String): Group = when {
        key.startsWith("main.nav.") || key.startsWith("common.") -> Group.SCR_MAIN
        key.startsWith("home.") || key.startsWith("support.") -> Group.SCR_HOME
        key.startsWith("feed.") || key.startsWith("filter.") -> Group.SCR_NOTIFICATION_FEED
        key.startsWith("settings.") || key.startsWith("behavior.") -> Group.SCR_SETTINGS
        key.startsWith("status.notification.") -> Group.SYSTEM_ANDROID_NOTIFICATION
        else -> Group.OTHER
    }

    /**
     * This when is an expression over the enum, so adding a Group value fails to compile until a
     * branch is added here.
     */
    private fun resolveSection(group: Group, key: String): Section = when (group) {
        Group.SCR_MAIN -> resolveScrMainSection(key)
        Group.SCR_HOME -> resolveScrHomeSection(key)
        Group.SCR_NOTIFICATION_FEED -> resolveScrNotificationFeedSection(key)
        Group.SCR_SETTINGS -> resolveScrSettingsSection(key)
        Group.SYSTEM_ANDROID_NOTIFICATION -> resolveSystemAndroidNotificationSection(key)
        Group.OTHER -> section(Group.OTHER.id, "other", 99)
    }

    /**
     * Only "main.nav." and "common." keys reach this resolver, so the else branch receives the
     * "common." keys.
     */
    private fun resolveScrMainSection(key: String): Section =
        if (key.startsWith("main.nav.")) {
            section(Group.SCR_MAIN.id, "navigation_bar", 0)
        } else {
            section(Group.SCR_MAIN.id, "shared_actions", 1)
        }

    /**
     * "home.support." keys get the support card (3), while bare "support." keys get the support
     * request screen (6). Outbound and queue keys share one card.
     */
    private fun resolveScrHomeSection(key: String): Section = when {
        key.startsWith("home.listener.") -> section(Group.SCR_HOME.id, "blk_listener_status_card", 0)
        key.startsWith("home.broker_sync.") -> section(Group.SCR_HOME.id, "blk_remote_service_status_card", 1)
        key.startsWith("home.notifications.") -> section(Group.SCR_HOME.id, "exp_notifications_summary_card", 2)
        key.startsWith("home.support.") -> section(Group.SCR_HOME.id, "blk_support_line_card", 3)
        key.startsWith("home.outbound.") || key.startsWith("home.queue.") ->
            section(Group.SCR_HOME.id, "exp_outbound_queue_card", 4)
        key.startsWith("home.inbound.") -> section(Group.SCR_HOME.id, "exp_inbound_queue_card", 5)
        key.startsWith("support.") -> section(Group.SCR_HOME.id, "scr_support_request", 6)
        else -> section(Group.SCR_HOME.id, "scr_home_other", 99)
    }

    /**
     * The section-prefix branch has to stay above the "feed.detail." branch, or it would never
     * match. Every other "feed." key falls to the row section at order 10, below the filter panel
     * at 0.
     */
    private fun resolveScrNotificationFeedSection(key: String): Section = when {
        key.startsWith("filter.") -> section(Group.SCR_NOTIFICATION_FEED.id, "exp_filter_panel", 0)
        // The segment after "feed.detail.section." up to the next dot becomes the section suffix.
        // For example, "feed.detail.section.network.title" gives exp_detail_section_network with
        // order 25, and an unknown segment "foo" gives exp_detail_section_foo with order 29.
        key.startsWith("feed.detail.section.") ->
            section(Group.SCR_NOTIFICATION_FEED.id, "exp_detail_section_${key.removePrefix("feed.detail.section.").substringBefore('.')}", detailSectionOrder(key.removePrefix("feed.detail.section.").substringBefore('.')))
        key.startsWith("feed.detail.") -> resolveFeedDetailLabelSection(key)
        else -> section(Group.SCR_NOTIFICATION_FEED.id, "exp_notification_row", 10)
    }

    /**
     * Uses contains rather than startsWith, so these fragments match anywhere in the key. Branches
     * are checked top to bottom and the first match decides.
     */
    private fun resolveFeedDetailLabelSection(key: String): Section {
        val sectionId = when {
            key.contains(".label.title") || key.contains(".label.body") ||
                key.contains(".label.app") || key.contains(".section.content") -> "content"
            key.contains(".label.extracted_links") || key.contains(".label.action_buttons") ||
                key.contains(".section.actions") || key.contains(".value.tap_to_execute") ||
                key.contains(".value.actions_unavailable") -> "actions"
            key.contains(".label.notification_style") || key.contains(".label.notification_color") ||
                key.contains(".label.app_icon") || key.contains(".label.large_image") ||
                key.contains(".label.big_picture") || key.contains(".section.style_images") -> "style_images"
            key.contains(".label.this_device") || key.contains(".label.external_device") ||
                key.contains(".label.noti_clean") || key.contains(".section.device") -> "device"
            key.contains(".label.posted") || key.contains(".label.captured") ||
                key.contains(".label.dismissed") || key.contains(".label.outbound_status") ||
                key.contains(".label.last_attempt_at") || key.contains(".section.timing") -> "timing"
            // ".label.envelope_" is a partial fragment, so it matches every label whose name
            // starts with envelope_.
            key.contains(".label.network_id") || key.contains(".label.envelope_") ||
                key.contains(".label.outbound_fallback_tier") || key.contains(".section.network") -> "network"
            key.contains(".label.keep_until_manual") || key.contains(".section.behavior") -> "behavior"
            else -> "system"
        }
        return section(Group.SCR_NOTIFICATION_FEED.id, "exp_detail_section_$sectionId", detailSectionOrder(sectionId))
    }

    /**
     * Orders 20 to 27 place the detail sections after the filter panel and the row. Order 29 is
     * reached only through the section-prefix branch with a name not listed here.
     */
    private fun detailSectionOrder(sectionName: String): Int = when (sectionName) {
        "content" -> 20
        "actions" -> 21
        "style_images" -> 22
        "device" -> 23
        "timing" -> 24
        "network" -> 25
        "behavior" -> 26
        "system" -> 27
        else -> 29
    }

    /**
     * Branch order differs from display order. For example, the language editor dialog (50) must
     * be tested before the general language screen (40), and likewise "retention.change." before
     * "retention." and "linking.forget." before "linking.".
     */
    private fun resolveScrSettingsSection(key: String): Section = when {
        key.startsWith("settings.language.edit_pack.group.") ||
            key.startsWith("settings.language.edit_pack.section.") ||
            key.startsWith("settings.language.edit_pack.") ||
            key.startsWith("settings.language.common.") ->
            section(Group.SCR_SETTINGS.id, "dlg_language_pack_editor", 50)
        key.startsWith("settings.language.add.") ->
            section(Group.SCR_SETTINGS.id, "dlg_language_pack_add", 51)
        key.startsWith("settings.language.remove_pack.") ->
            section(Group.SCR_SETTINGS.id, "dlg_language_pack_remove_confirmation", 52)
        key.startsWith("settings.language.") ->
            section(Group.SCR_SETTINGS.id, "scr_settings_language", 40)
        key.startsWith("settings.navigation.") -> section(Group.SCR_SETTINGS.id, "scr_settings", 0)
        key.startsWith("settings.about.") -> section(Group.SCR_SETTINGS.id, "scr_settings_about", 10)
        key.startsWith("settings.subscriptions_donates.") ->
            section(Group.SCR_SETTINGS.id, "scr_settings_subscriptions_donates", 11)
        key.startsWith("settings.retention.change.") ->
            section(Group.SCR_SETTINGS.id, "dlg_retention_change", 31)
        key.startsWith("settings.retention.") -> section(Group.SCR_SETTINGS.id, "scr_settings_retention", 30)
        key.startsWith("settings.theme.") -> section(Group.SCR_SETTINGS.id, "scr_settings_theme", 35)
        key.startsWith("settings.backup.") -> section(Group.SCR_SETTINGS.id, "scr_settings_backup", 36)
        key.startsWith("settings.linking.wizard.") || key.startsWith("settings.linking.join.") ->
            section(Group.SCR_SETTINGS.id, "dlg_linking_wizard", 22)
        key.startsWith("settings.linking.forget.") ->
            section(Group.SCR_SETTINGS.id, "dlg_linking_forget", 23)
        key.startsWith("settings.linking.") ->
            section(Group.SCR_SETTINGS.id, "scr_settings_device_linking", 20)
        // "settings.behavior.description" and "behavior.restore_defaults" have no trailing dot, so
        // they also match longer keys that begin with those words.
        key.startsWith("settings.behavior.block.") || key.startsWith("settings.behavior.option.") ||
            key.startsWith("settings.behavior.repost_priority.") || key.startsWith("settings.behavior.description") ||
            key.startsWith("settings.behavior.summary.") || key.startsWith("behavior.preset.") ||
            key.startsWith("behavior.outbound.") || key.startsWith("behavior.restore_defaults") ->
            section(Group.SCR_SETTINGS.id, "exp_default_behavior_block", 11)
        key.startsWith("settings.behavior.specific.") || key.startsWith("settings.behavior.section.") ||
            key.startsWith("behavior.action.") || key.startsWith("behavior.remove.") ->
            section(Group.SCR_SETTINGS.id, "dlg_specific_behaviors_list", 12)
        // "behavior.restore.dialog." differs from "behavior.restore_defaults" at the dot, so the
        // two prefixes never overlap.
        key.startsWith("behavior.restore.dialog.") ->
            section(Group.SCR_SETTINGS.id, "dlg_behavior_restore", 13)
        key.startsWith("behavior.editor.") || key.startsWith("behavior.discard.") ||
            key.startsWith("behavior.priority.") -> section(Group.SCR_SETTINGS.id, "dlg_behavior_rule_editor", 14)
        // Acts as the fallback for every behavior key not claimed by the more specific branches
        // above, so those branches must stay above this one.
        key.startsWith("settings.behavior.") || key.startsWith("behavior.") ->
            section(Group.SCR_SETTINGS.id, "scr_settings_behavior", 10)
        else -> section(Group.SCR_SETTINGS.id, "scr_settings_other", 99)
    }

    /**
     * Channel keys sort first and title keys second, and every other "status.notification." key
     * falls into the status section at order 2.
     */
    private fun resolveSystemAndroidNotificationSection(key: String): Section = when {
        key.startsWith("status.notification.channel.") ->
            section(Group.SYSTEM_ANDROID_NOTIFICATION.id, "channels", 0)
        key.startsWith("status.notification.title.") ->
            section(Group.SYSTEM_ANDROID_NOTIFICATION.id, "title", 1)
        else -> section(Group.SYSTEM_ANDROID_NOTIFICATION.id, "status", 2)
    }

    /**
     * Builds a Section without checking that groupId names a real Group.
     */
    private fun section(groupId: String, id: String, order: Int) =
        Section(groupId = groupId, id = id, order = order)
}
