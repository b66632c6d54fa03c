/*
 * Compares saved behavior rules with the shipped default presets to tell whether each default is
 * missing, edited or still as shipped. allDefaultPresetItems indexes the rules by id and asks
 * installStatus about every default preset; installStatus calls matchesCatalog, and restoreItems
 * keeps only items that need restoring. matchesCatalog parses the preset's string filter fields
 * into sets before comparing them.
 */
package com.prinotra.app.data.notifications.presets

import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

object ShippedDefaultPresetMatcher {

    fun installStatus(
        preset: ShippedBehaviorPreset,
        rule: SpecificBehaviorRule?,
    ): DefaultPresetInstallStatus = when {
        // The null check runs first, so matchesCatalog is only called with a rule that exists.
        rule == null -> DefaultPresetInstallStatus.MISSING
        matchesCatalog(rule, preset) -> DefaultPresetInstallStatus.UNCHANGED
        else -> DefaultPresetInstallStatus.EDITED
    }

    fun allDefaultPresetItems(rules: List<SpecificBehaviorRule>): List<DefaultPresetRestoreItem> {
        // If two rules share an id, associateBy keeps the last one.
        val ruleById = rules.associateBy { it.id }
        return ShippedBehaviorPresetCatalog.DEFAULT_PRESETS.map { preset ->
            DefaultPresetRestoreItem(
                preset = preset,
                status = installStatus(preset, ruleById[preset.behaviorId]),
            )
        }
    }

    fun restoreItems(rules: List<SpecificBehaviorRule>): List<DefaultPresetRestoreItem> =
        allDefaultPresetItems(rules).filter { it.status != DefaultPresetInstallStatus.UNCHANGED }

    fun matchesCatalog(rule: SpecificBehaviorRule, preset: ShippedBehaviorPreset): Boolean {
        if (rule.id != preset.behaviorId) return false
        if (rule.action.handling.name != preset.handling) return false
        // A rule with no override compares as null, so it matches only a preset whose override is
        // also null.
        if (rule.action.repostPriorityOverride?.name != preset.repostPriorityOverride) return false
        if (rule.action.syncDirective.name != preset.syncDirective) return false
        if (rule.action.keepUntilManual != preset.keepUntilManual) return false
        if (rule.enabled != preset.enabled) return false
        if (rule.stopOnMatch != preset.stopOnMatch) return false
        if (rule.name != preset.behaviorName) return false

        val filter = rule.filter
        val spec = preset.extendedFilter
        if (filter.sourceApps != stringFieldToSet(spec.appPackages)) return false
        if (filter.categories != stringFieldToSet(spec.categories)) return false
        if (filter.priorities != stringFieldToIntSet(spec.priorities)) return false
        if (
            filter.origins.map { it.name }.toSet() != stringFieldToSet(spec.origins)
        ) {
            return false
        }
        if (filter.originDeviceIds != stringFieldToSet(spec.deviceIds)) return false
        if (filter.appChannelIds != stringFieldToSet(spec.channelIds)) return false

        // Any title or text matcher on the rule makes it count as edited.
        if (filter.titleMatchers.isNotEmpty() || filter.textMatchers.isNotEmpty()) return false
        if (spec.hasActions.isNotBlank() || spec.actions.isNotBlank()) return false

        return true
    }

    private const val FILTER_TOKEN: String = "\u001F"

    // Values are separated by FILTER_TOKEN and/or commas; blanks are dropped.
    private fun stringFieldToSet(raw: String): Set<String> {
        // A blank field yields an empty set, so an unset spec field matches only an empty rule
        // set.
        if (raw.isBlank()) return emptySet()
        return raw.split(FILTER_TOKEN)
            .flatMap { token -> token.split(',') }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Tokens that are not integers are dropped, e.g. "1, x,2" gives {1, 2}.
     */
    private fun stringFieldToIntSet(raw: String): Set<Int> =
        stringFieldToSet(raw).mapNotNull { it.toIntOrNull() }.toSet()
}
