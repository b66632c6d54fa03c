/*
 * Converts a config backup between JSON text and NotiCleanConfigFile. It reads schema versions 1
 * to 4 and always produces version 4. Both encode and decode run normalize and then validate, so
 * the same shape rules hold in either direction. Decoding is lenient about entries: it skips
 * non-object entries, unnamed presets and filter items Gson cannot map, but a missing required
 * field throws NotiCleanConfigValidationException. normalize first lifts filters embedded in
 * behaviors into the named preset list, then nests behaviors under the presets that own them, and
 * validate rejects bad versions, duplicate names and dangling preset references.
 */
package com.prinotra.app.settings.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The injected Gson is used only by encode; parseList creates its own Gson for each list element.
 */
class NotiCleanConfigCodec(
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create(),
) {
    /**
     * Normalizing before validating means a caller may pass embedded filters or unnested
     * behaviors, and any validation error describes the reshaped config rather than the input.
     */
    fun encode(config: NotiCleanConfigFile): String {
        val normalized = normalize(config)
        validate(normalized)
        return gson.toJson(normalized)
    }

    fun decode(raw: String): NotiCleanConfigFile {
        // Malformed text or a root that is not an object fails inside Gson with Gson's own
        // exception, not with the validation exception.
        val root = JsonParser.parseString(raw).asJsonObject
            ?: throw NotiCleanConfigValidationException("Config file is empty.")
        val version = root.get("schemaVersion")?.asInt
            ?: throw NotiCleanConfigValidationException("Missing schemaVersion.")
        // Only versions 1 through 4 pass: for example, 5 is rejected as unsupported and 0 as
        // invalid, both before any other field is read.
        if (version > 4) {
            throw NotiCleanConfigValidationException(
                "Unsupported config schema version $version. App supports up to 4.",
            )
        }
        if (version < 1) {
            throw NotiCleanConfigValidationException("Invalid config schema version $version.")
        }
        // sourceDeviceId is kept only when it is a primitive that is non-blank after trimming, so
        // "  " becomes null. exportedAtMs is required, while missing filterPresets or behaviors
        // arrays become empty lists.
        val config = NotiCleanConfigFile(
            schemaVersion = version,
            exportedAtMs = root.get("exportedAtMs")?.asLong
                ?: throw NotiCleanConfigValidationException("Missing exportedAtMs."),
            sourceDeviceId = root.get("sourceDeviceId")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null },
            preferences = parsePreferences(root.get("preferences")),
            filterPresets = parseFilterPresets(root.getAsJsonArray("filterPresets")),
            behaviors = parseBehaviors(root.getAsJsonArray("behaviors")),
        )
        // Running the same normalize/validate as encode means a file read at version 1 to 3 is
        // returned as version 4 in nested form.
        val normalized = normalize(config)
        validate(normalized)
        return normalized
    }

    /**
     * A missing or non-object preferences value throws, since every other preference is read from
     * it.
     */
    private fun parsePreferences(element: JsonElement?): NotiCleanConfigPreferences {
        val obj = element?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw NotiCleanConfigValidationException("Missing preferences.")
        // Older files keep the default behaviors directly on the preferences object.
        val defaultsObj = obj.get("defaultBehaviors")?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
        // Both behavior strings are required and throw "Missing preferences.<field>." when absent
        // or JSON null. Both priorities are optional, retentionDays is required, and
        // linkingIncludeDeviceName defaults to false.
        return NotiCleanConfigPreferences(
            defaultBehaviors = NotiCleanConfigDefaultBehaviors(
                thisDeviceBehavior = defaultsObj.getString("thisDeviceBehavior"),
                externalBehavior = defaultsObj.getString("externalBehavior"),
                thisDeviceRepostPriority = defaultsObj.getStringOrNull("thisDeviceRepostPriority"),
                externalRepostPriority = defaultsObj.getStringOrNull("externalRepostPriority"),
            ),
            retentionDays = obj.get("retentionDays")?.asLong
                ?: throw NotiCleanConfigValidationException("Missing retentionDays."),
            linkingIncludeDeviceName = obj.get("linkingIncludeDeviceName")?.asBoolean ?: false,
        )
    }

    private fun parseFilterPresets(array: JsonArray?): List<NotiCleanConfigFilterPreset> {
        if (array == null) return emptyList()
        // Non-object entries are dropped silently rather than failing the whole import.
        return array.mapNotNull { element ->
            if (!element.isJsonObject) null else parseFilterPresetObject(element.asJsonObject)
        }
    }

    /**
     * A preset whose trimmed name is blank yields null, which drops it both from the top-level
     * list and when it is embedded in a behavior.
     */
    private fun parseFilterPresetObject(obj: JsonObject): NotiCleanConfigFilterPreset? {
        val name = obj.getStringOrNull("name")?.trim().orEmpty()
        if (name.isEmpty()) return null
        // The preset's own name is the fallback reference, and the copy below forces the reference
        // to this preset and clears any embedded filter. For example, a linkedBehavior naming
        // preset "B" inside preset "A" ends up pointing at "A".
        val linkedBehavior = obj.get("linkedBehavior")
            ?.takeIf { it.isJsonObject }
            ?.let { parseBehaviorObject(it.asJsonObject, defaultFilterPresetName = name) }
        // Each list is parsed item by item, so one malformed filter loses only that item.
        val textFilters = parseList(obj.getAsJsonArray("textFilters"), NotiCleanConfigTextFilter::class.java)
        val extendedFilters = parseList(obj.getAsJsonArray("extendedFilters"), NotiCleanConfigExtendedFilter::class.java)
        val stateFilters = parseList(obj.getAsJsonArray("stateFilters"), NotiCleanConfigStateFilter::class.java)
        return NotiCleanConfigFilterPreset(
            name = name,
            textFilters = textFilters,
            extendedFilters = extendedFilters,
            stateFilters = stateFilters,
            linkedBehavior = linkedBehavior?.copy(
                filterPresetName = name,
                filter = null,
            ),
        )
    }

    private fun parseBehaviors(array: JsonArray?): List<NotiCleanConfigBehavior> {
        if (array == null) return emptyList()
        return array.mapNotNull { element ->
            if (!element.isJsonObject) null else parseBehaviorObject(element.asJsonObject)
        }
    }

    private fun parseBehaviorObject(
        obj: JsonObject,
        defaultFilterPresetName: String = "",
    ): NotiCleanConfigBehavior {
        // This recurses into parseFilterPresetObject. The embedded preset's own linkedBehavior is
        // discarded below, so nesting never goes more than one level deep.
        val embeddedPreset = obj.get("filter")
            ?.takeIf { it.isJsonObject }
            ?.let { parseFilterPresetObject(it.asJsonObject) }
        // The reference is the first non-blank of the explicit filterPresetName, the embedded
        // filter's trimmed name and the caller's default. For example, {"filter":{"name":" A "}}
        // with no filterPresetName resolves to "A".
        val filterPresetName = obj.getStringOrNull("filterPresetName")?.trim().orEmpty()
            .ifBlank { embeddedPreset?.name?.trim().orEmpty() }
            .ifBlank { defaultFilterPresetName }
        // Absent fields take these defaults: order 0, enabled true, stopOnMatch true,
        // keepUntilManual false, and empty handling and syncDirective. A blank name is accepted
        // here; two blank names are caught later as a duplicate "".
        return NotiCleanConfigBehavior(
            name = obj.getStringOrNull("name")?.trim().orEmpty(),
            order = obj.get("order")?.asInt ?: 0,
            enabled = obj.get("enabled")?.asBoolean ?: true,
            stopOnMatch = obj.get("stopOnMatch")?.asBoolean ?: true,
            handling = obj.getStringOrNull("handling").orEmpty(),
            repostPriorityOverride = obj.getStringOrNull("repostPriorityOverride"),
            syncDirective = obj.getStringOrNull("syncDirective").orEmpty(),
            keepUntilManual = obj.get("keepUntilManual")?.asBoolean ?: false,
            filterPresetName = filterPresetName,
            filter = embeddedPreset?.copy(linkedBehavior = null),
        )
    }

    // Entries that fail to deserialize are skipped.
    private fun <T> parseList(array: JsonArray?, clazz: Class<T>): List<T> {
        if (array == null) return emptyList()
        // runCatching turns any deserialization exception into null, which mapNotNull then
        // removes.
        return array.mapNotNull { element ->
            runCatching { Gson().fromJson(element, clazz) }.getOrNull()
        }
    }

    companion object {
        /**
         * Promotion must come first so that filters embedded in behaviors already exist as named
         * presets when nestLinkedBehaviors decides which preset owns which behavior.
         */
        fun normalize(config: NotiCleanConfigFile): NotiCleanConfigFile {
            val merged = nestLinkedBehaviors(promoteEmbeddedFilters(config))
            return merged.copy(schemaVersion = 4)
        }

        // Moves filters embedded in behaviors into the top-level preset list and references them by name.
        private fun promoteEmbeddedFilters(config: NotiCleanConfigFile): NotiCleanConfigFile {
            // The linked map keeps first-seen order. For presets with the same trimmed name the
            // first one wins and later ones are dropped, and blank-named presets are discarded.
            val byName = linkedMapOf<String, NotiCleanConfigFilterPreset>()
            for (preset in config.filterPresets) {
                val name = preset.name.trim()
                if (name.isNotEmpty() && name !in byName) {
                    byName[name] = preset.copy(
                        name = name,
                        linkedBehavior = preset.linkedBehavior?.copy(
                            filterPresetName = name,
                            filter = null,
                        ),
                    )
                }
            }

            val cleanedBehaviors = config.behaviors.map { behavior ->
                val embeddedPreset = behavior.filter
                // When a behavior has no reference, its embedded filter's name supplies one.
                val presetName = behavior.filterPresetName.trim()
                    .ifBlank { embeddedPreset?.name?.trim().orEmpty() }
                if (presetName.isNotEmpty()) {
                    // An existing top-level preset takes precedence. If preset "A" exists and a
                    // behavior embeds a different filter also named "A", the embedded one is
                    // discarded and the behavior references the top-level "A".
                    if (presetName !in byName && embeddedPreset != null) {
                        byName[presetName] = embeddedPreset.copy(
                            name = presetName,
                            linkedBehavior = null,
                        )
                    }
                }
                // The embedded filter is always cleared, so after this step no behavior carries
                // one.
                behavior.copy(
                    filterPresetName = presetName,
                    filter = null,
                )
            }

            return config.copy(
                filterPresets = byName.values.toList(),
                behaviors = cleanedBehaviors,
            )
        }

        // Links each preset to its behavior (explicit, or the only one referencing it) and drops
        // those behaviors from the top-level list.
        private fun nestLinkedBehaviors(config: NotiCleanConfigFile): NotiCleanConfigFile {
            // Blank references are excluded so that unlinked behaviors are never grouped together
            // as if they shared a preset.
            val behaviorsByPreset = config.behaviors
                .groupBy { it.filterPresetName.trim() }
                .filterKeys { it.isNotEmpty() }

            val filterPresets = config.filterPresets.map { preset ->
                val name = preset.name.trim()
                val explicitlyUnlinked = preset.linkedBehavior?.copy(
                    filterPresetName = name,
                    filter = null,
                )
                val candidates = behaviorsByPreset[name].orEmpty()
                // A preset's own linkedBehavior takes precedence. Otherwise a behavior is nested
                // only when it is the sole one referencing the preset. With behaviors X and Y both
                // referencing "A", "A" stays unlinked and both remain top level.
                val linkedBehavior = when {
                    explicitlyUnlinked != null -> explicitlyUnlinked
                    candidates.size == 1 -> candidates.single().copy(
                        filterPresetName = name,
                        filter = null,
                    )
                    else -> null
                }
                preset.copy(name = name, linkedBehavior = linkedBehavior)
            }

            // These are the trimmed names of every nested behavior, across all presets.
            val explicitlyUnlinkedBehaviorNames = filterPresets
                .mapNotNull { preset -> preset.linkedBehavior?.name?.trim()?.takeIf { it.isNotEmpty() } }
                .toSet()
            val linkedPresetOwnerNames = filterPresets
                .filter { it.linkedBehavior != null }
                .map { it.name.trim() }
                .toSet()

            // A behavior is removed from the top level if its name matches any nested behavior
            // while its referenced preset has a link, or if its own preset's link has the same
            // name. Every other behavior stays, with its filter cleared.
            val topLevelBehaviors = config.behaviors
                .filter { behavior ->
                    val presetName = behavior.filterPresetName.trim()
                    val behaviorName = behavior.name.trim()
                    when {
                        behaviorName in explicitlyUnlinkedBehaviorNames &&
                            presetName in linkedPresetOwnerNames -> false
                        presetName in linkedPresetOwnerNames &&
                            filterPresets.any { preset ->
                                preset.name.trim() == presetName &&
                                    preset.linkedBehavior?.name?.trim() == behaviorName
                            } -> false
                        else -> true
                    }
                }
                .map { behavior -> behavior.copy(filter = null) }

            return config.copy(
                schemaVersion = 4,
                filterPresets = filterPresets,
                behaviors = topLevelBehaviors,
            )
        }

        /**
         * validate is public and can run without normalize, so it rechecks the version range
         * itself.
         */
        fun validate(config: NotiCleanConfigFile) {
            if (config.schemaVersion > 4) {
                throw NotiCleanConfigValidationException(
                    "Unsupported config schema version ${config.schemaVersion}. App supports up to 4.",
                )
            }
            if (config.schemaVersion < 1) {
                throw NotiCleanConfigValidationException("Invalid config schema version ${config.schemaVersion}.")
            }
            // Names are compared after trimming, so "A" and " A" count as duplicates.
            val duplicatePresetNames = config.filterPresets
                .groupingBy { it.name.trim() }
                .eachCount()
                .filterValues { it > 1 }
                .keys
            if (duplicatePresetNames.isNotEmpty()) {
                throw NotiCleanConfigValidationException(
                    "Duplicate filter preset names in backup: ${duplicatePresetNames.joinToString()}",
                )
            }
            val allBehaviors = config.allBehaviors()
            // The duplicate check covers the behaviors returned by allBehaviors, so a nested
            // behavior and a top-level one with the same trimmed name conflict.
            val duplicateBehaviorNames = allBehaviors
                .groupingBy { it.name.trim() }
                .eachCount()
                .filterValues { it > 1 }
                .keys
            if (duplicateBehaviorNames.isNotEmpty()) {
                throw NotiCleanConfigValidationException(
                    "Duplicate behavior names in backup: ${duplicateBehaviorNames.joinToString()}",
                )
            }
            val presetNames = config.filterPresets.map { it.name.trim() }.filter { it.isNotEmpty() }.toSet()
            // A behavior fails when its reference is blank or matches no non-blank preset name.
            // The error lists the behavior names, not the missing presets.
            val missing = allBehaviors.filter { behavior ->
                val ref = behavior.filterPresetName.trim()
                ref.isEmpty() || ref !in presetNames
            }.map { it.name.trim() }
            if (missing.isNotEmpty()) {
                throw NotiCleanConfigValidationException(
                    "Behavior rules with missing filter preset references: ${missing.joinToString()}",
                )
            }
        }

        /**
         * The error text is prefixed with "preferences.", which fits the only callers, the
         * default-behavior fields in parsePreferences.
         */
        private fun JsonObject.getString(name: String): String {
            return getStringOrNull(name)
                ?: throw NotiCleanConfigValidationException("Missing preferences.$name.")
        }

        private fun JsonObject.getStringOrNull(name: String): String? {
            val element = get(name) ?: return null
            if (element.isJsonNull) return null
            // A JSON number or boolean comes back as its text, while an object or array makes Gson
            // throw.
            return element.asString
        }
    }
}
