/*
 * Names the GUI text keys that code refers to directly, and builds the key catalog from the
 * placeholder template keys. Each constant's value is a dotted lowercase key, and the constant's
 * name is that key uppercased with dots turned into underscores. catalogDefinitions is built
 * lazily: on first access it runs PlaceholderTemplateKeysInitializer and maps each key it yields
 * to an AppSource definition.
 */
package com.prinotra.app.data.language

/** The catalog a GUI key definition comes from. */
enum class KeyCatalog {
    /**
     * The only catalog so far, so every definition built below carries this value.
     */
    AppSource,
}

/**
 * GUI keys the language storage names in code. [catalogDefinitions] holds the app catalog's
 * placeholder templates (English text with a `{name}` token).
 */
object AppLanguageKeys {
    /**
     * Records only which catalog a key came from; no English text or placeholders are stored here.
     */
    data class Definition(val source: KeyCatalog)

    /**
     * The initializer runs on first access, and the map is reused afterwards. A key yielded twice
     * ends up as one entry.
     */
    val catalogDefinitions: Map<String, Definition> by lazy {
        PlaceholderTemplateKeysInitializer().associateWith { Definition(KeyCatalog.AppSource) }
    }

    /**
     * Filter screen summary templates.
     */
    const val APP_FILTER_SUMMARY_TOP_APP_PACKAGE_LABEL_TEMPLATE = "app.filter.summary.top_app_package_label_template"
    const val APP_FILTER_SUMMARY_TOP_APP_IDENTIFIER_LABEL_TEMPLATE = "app.filter.summary.top_app_identifier_label_template"
    const val APP_FILTER_SUMMARY_AND_BLOCK_TEMPLATE = "app.filter.summary.and_block_template"
    const val APP_FILTER_SUMMARY_OR_BLOCK_TEMPLATE = "app.filter.summary.or_block_template"
    const val APP_FILTER_SUMMARY_APP_SCOPE_EXCLUDE_TEMPLATE = "app.filter.summary.app_scope_exclude_template"
    /**
     * Filter accessibility description templates.
     */
    const val APP_FILTER_A11Y_REMOVE_AND_TEXT_TEMPLATE = "app.filter.a11y.remove_and_text_template"
    const val APP_FILTER_A11Y_CLEAR_AND_TEXT_TEMPLATE = "app.filter.a11y.clear_and_text_template"
    const val APP_FILTER_A11Y_REMOVE_OR_BLOCK_TEMPLATE = "app.filter.a11y.remove_or_block_template"
    /**
     * Filter message templates.
     */
    const val APP_FILTER_MESSAGE_TEXT_HINT_TEMPLATE = "app.filter.message.text_hint_template"
    const val APP_FILTER_MESSAGE_MATCH_SUMMARY_TEMPLATE = "app.filter.message.match_summary_template"
    const val APP_FILTER_MESSAGE_NO_TEXT_LOADED_TEMPLATE = "app.filter.message.no_text_loaded_template"
    const val APP_FILTER_MESSAGE_NO_TEXT_AVAILABLE_TEMPLATE = "app.filter.message.no_text_available_template"
    const val APP_FILTER_MESSAGE_UNSUPPORTED_FOR_BEHAVIOR_RULES_TEMPLATE = "app.filter.message.unsupported_for_behavior_rules_template"
    const val APP_FILTER_MESSAGE_APPLIES_AFTER_ENABLE_TEMPLATE = "app.filter.message.applies_after_enable_template"
    const val APP_FILTER_STATE_SUMMARY_TEMPLATE = "app.filter.state.summary_template"
    /**
     * Filter history templates; the rule key below is a prefix rather than a full template.
     */
    const val APP_FILTER_HISTORY_SOURCE_APP_TEMPLATE = "app.filter.history.source_app_template"
    const val APP_FILTER_HISTORY_SOURCE_CHANNEL_TEMPLATE = "app.filter.history.source_channel_template"
    const val APP_FILTER_HISTORY_SOURCE_BEHAVIOR_TEMPLATE = "app.filter.history.source_behavior_template"
    const val APP_FILTER_HISTORY_SOURCE_RULE_PREFIX = "app.filter.history.source_rule_prefix"
    /**
     * Label prefix used by the filter picker's package fallback.
     */
    const val APP_FILTER_PICKER_FALLBACK_PACKAGE_LABEL_PREFIX = "app.filter.picker.fallback_package_label_prefix"
    /**
     * Behavior runtime message and event label templates.
     */
    const val APP_BEHAVIOR_RUNTIME_PERMISSION_GRANT_MESSAGE_TEMPLATE = "app.behavior.runtime.permission_grant_message_template"
    const val APP_BEHAVIOR_RUNTIME_RULE_DISABLED_MESSAGE_TEMPLATE = "app.behavior.runtime.rule_disabled_message_template"
    const val APP_BEHAVIOR_EVENT_PACKAGES_LABEL_TEMPLATE = "app.behavior.event.packages_label_template"
    const val APP_BEHAVIOR_EVENT_KEYWORDS_LABEL_TEMPLATE = "app.behavior.event.keywords_label_template"
    /**
     * Home screen behavior summary templates, each covering one part of the summary.
     */
    const val APP_HOME_BEHAVIOR_SUMMARY_BASE_TEMPLATE = "app.home.behavior.summary_base_template"
    const val APP_HOME_BEHAVIOR_TRIGGERS_PART_TEMPLATE = "app.home.behavior.triggers_part_template"
    const val APP_HOME_BEHAVIOR_FILTERS_PART_TEMPLATE = "app.home.behavior.filters_part_template"
    const val APP_HOME_BEHAVIOR_VALUES_PART_TEMPLATE = "app.home.behavior.values_part_template"
    const val APP_HOME_BEHAVIOR_MATCH_CHANNELS_PART_TEMPLATE = "app.home.behavior.match_channels_part_template"
    const val APP_HOME_BEHAVIOR_MATCH_APPS_PART_TEMPLATE = "app.home.behavior.match_apps_part_template"
    const val APP_HOME_BEHAVIOR_MATCH_KEYWORDS_PART_TEMPLATE = "app.home.behavior.match_keywords_part_template"
    const val APP_HOME_BEHAVIOR_MATCH_TRIGGERS_PART_TEMPLATE = "app.home.behavior.match_triggers_part_template"
    const val APP_HOME_BEHAVIOR_MATCH_REMOVE_PART_TEMPLATE = "app.home.behavior.match_remove_part_template"
    /**
     * Permissions and language-source templates.
     */
    const val APP_PERMISSIONS_REQUIRED_SUBTITLE_TEMPLATE = "app.permissions.required.subtitle_template"
    const val APP_LANGUAGE_SOURCE_ENTRY_COUNT_TEMPLATE = "app.language.source.entry_count_template"
    /**
     * These two keys sit under the gui.language.pack namespace instead of app.
     */
    const val GUI_LANGUAGE_PACK_PROFILE_ESCAPED_DOUBLE_QUOTE = "gui.language.pack.profile_escaped_double_quote"
    const val GUI_LANGUAGE_PACK_PROFILE_ESCAPED_SINGLE_QUOTE = "gui.language.pack.profile_escaped_single_quote"
}
