/*
 * Seeds catalog-defined behavior presets into the specific_behaviors, feed_filter_presets,
 * extended_filters and text_filters tables, and restores or reorders them later, using raw SQL.
 * Every public entry point walks a catalog list and ends up in seedIfMissing, which finds or
 * creates the filter row by name, writes its extended and text clauses, then inserts the behavior
 * row with a computed orderInList. The restore paths revert or clone existing rows first and then
 * renumber orderInList so that defaults come first. No state is kept between calls apart from the
 * database, and none of the code here opens a transaction even though most operations issue
 * several statements.
 */
package com.prinotra.app.data.notifications.presets

import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.UUID

/**
 * Seeder for Noti-shipped behavior + filter presets.
 *
 * Two families live in the catalog (see [ShippedBehaviorPresetCatalog]):
 *
 *  - **Default presets** – user-visible starter behaviors. Seeded when missing,
 *    and individually restorable later via [restoreDefaultPresets] without
 *    overwriting existing behaviors.
 *  - **System presets** – inserted with `origin = system` and kept at their
 *    catalog-defined position.
 *
 * [seedAllIfMissing] seeds defaults + system in one pass. [seedDefaultsIfMissing]
 * seeds defaults only, never system presets.
 *
 * Uses raw queries against [SupportSQLiteDatabase].
 */
internal object ShippedPresetSeeder {

    /**
     * A getter rather than a stored value, so the catalog list is read again on each access.
     */
    private val ALL_PRESETS: List<ShippedBehaviorPreset> get() = ShippedBehaviorPresetCatalog.ALL

    /** Seed defaults + system presets. */
    fun seedAllIfMissing(db: SupportSQLiteDatabase) {
        for (preset in ALL_PRESETS) {
            // Default presets go after the current last non-system behavior. System presets get
            // their catalog position, which seedIfMissing picks for the SYSTEM kind whatever this
            // flag says.
            val appendUserOrder = preset.kind == PresetKind.DEFAULT
            seedIfMissing(db, preset, appendUserOrder = appendUserOrder)
        }
    }

    /** Seed only default presets that are missing. */
    fun seedDefaultsIfMissing(db: SupportSQLiteDatabase) {
        // Only DEFAULT_PRESETS is iterated here, so system presets are never inserted by this
        // call.
        for (preset in ShippedBehaviorPresetCatalog.DEFAULT_PRESETS) {
            seedIfMissing(db, preset, appendUserOrder = true)
        }
    }

    /** Re-insert system presets that are missing. */
    fun ensureSystemPresetsPresent(db: SupportSQLiteDatabase) {
        // The flag has no effect on order for SYSTEM presets, because seedIfMissing uses
        // systemOrderInList for that kind. It is passed as false so the call states that intent.
        for (preset in ShippedBehaviorPresetCatalog.SYSTEM_PRESETS) {
            seedIfMissing(db, preset, appendUserOrder = false)
        }
    }

    /** Returns stable ids of default presets whose behavior row is absent. */
    fun listMissingDefaultPresetIds(db: SupportSQLiteDatabase): List<String> =
        ShippedBehaviorPresetCatalog.DEFAULT_PRESETS
            .map { it.behaviorId }
            .filterNot { behaviorExists(db, it) }

    /**
     * Re-inserts every missing default row (blind restore of all defaults).
     */
    fun restoreMissingDefaultPresets(db: SupportSQLiteDatabase): List<String> {
        // Holds only the ids whose row seedIfMissing actually created. Presets that were already
        // present are not reported.
        val restored = mutableListOf<String>()
        for (preset in ShippedBehaviorPresetCatalog.DEFAULT_PRESETS) {
            if (seedIfMissing(db, preset, appendUserOrder = true)) {
                restored.add(preset.behaviorId)
            }
        }
        // Restored rows were appended at the bottom by nextUserBehaviorOrder, and this call moves
        // them back to the top. It is skipped when nothing was inserted, so a no-op restore writes
        // nothing.
        if (restored.isNotEmpty()) {
            reorderDefaultPresetsFirst(db)
        }
        return restored
    }

    /**
     * Selective restore: only the chosen [behaviorIds] that are still missing.
     * Convenience wrapper around [applyRestoreChoices] for the simple case.
     */
    fun restoreDefaultPresets(
        db: SupportSQLiteDatabase,
        behaviorIds: Collection<String>,
    ): List<String> {
        // Requested ids that match no catalog default are dropped, because only DEFAULT_PRESETS is
        // mapped below.
        val requested = behaviorIds.toSet()
        // Builds a choice for every default. Requested ones become RESTORE_MISSING and the rest
        // IGNORE, so only rows that are absent can be inserted and existing rows are never
        // touched.
        val choices = ShippedBehaviorPresetCatalog.DEFAULT_PRESETS.associate { preset ->
            preset.behaviorId to if (preset.behaviorId in requested) {
                DefaultPresetRestoreChoice.RESTORE_MISSING
            } else {
                DefaultPresetRestoreChoice.IGNORE
            }
        }
        return applyRestoreChoices(db, choices)
    }

    /**
     * Applies per-default-preset choices in a single pass.
     *
     * - [DefaultPresetRestoreChoice.RESTORE_MISSING]: insert missing rows only.
     * - [DefaultPresetRestoreChoice.REVERT]: overwrite an existing behavior row
     *   and its extended filter with the shipped definitions.
     * - [DefaultPresetRestoreChoice.KEEP_COPY_AND_RESTORE]: clone the current
     *   behavior + extended filter as a user-origin " (copy)" pair, then restore
     *   the shipped default.
     * - [DefaultPresetRestoreChoice.IGNORE]: no-op.
     *
     * Returns behavior ids that were actually inserted, reverted or restored.
     */
    fun applyRestoreChoices(
        db: SupportSQLiteDatabase,
        choices: Map<String, DefaultPresetRestoreChoice>,
    ): List<String> {
        // Receives ids in catalog order, whatever order the choices map uses.
        val affected = mutableListOf<String>()
        for (preset in ShippedBehaviorPresetCatalog.DEFAULT_PRESETS) {
            // A default with no entry in the map is ignored. Map keys that match no catalog
            // default are never looked at here.
            when (choices[preset.behaviorId] ?: DefaultPresetRestoreChoice.IGNORE) {
                DefaultPresetRestoreChoice.RESTORE_MISSING -> {
                    if (seedIfMissing(db, preset, appendUserOrder = true)) {
                        affected.add(preset.behaviorId)
                    }
                }
                DefaultPresetRestoreChoice.REVERT -> {
                    // REVERT never inserts. When the row is absent nothing is written and the id
                    // is not reported.
                    if (behaviorExists(db, preset.behaviorId) && revertPreset(db, preset)) {
                        affected.add(preset.behaviorId)
                    }
                }
                DefaultPresetRestoreChoice.KEEP_COPY_AND_RESTORE -> {
                    // The copy needs an existing row to clone. When the row is missing, nothing is
                    // written for this preset.
                    if (behaviorExists(db, preset.behaviorId) &&
                        keepCopyAndRestorePreset(db, preset)
                    ) {
                        affected.add(preset.behaviorId)
                    }
                }
                DefaultPresetRestoreChoice.IGNORE -> Unit
            }
        }
        // Looks at the choice values only, so one non-IGNORE entry triggers a full renumbering
        // even if nothing was changed. This also happens when that entry's key matches no default.
        // Example: choices {"unknown" to REVERT} still rewrites orderInList.
        if (choices.values.any { it != DefaultPresetRestoreChoice.IGNORE }) {
            reorderDefaultPresetsFirst(db)
        }
        return affected
    }

    /**
     * Keeps shipped default presets in ascending [catalog order][ShippedBehaviorPresetCatalog.DEFAULT_PRESETS]
     * at the top of the behavior list. Non-default rows keep their relative order below.
     */
    fun reorderDefaultPresetsFirst(db: SupportSQLiteDatabase) {
        // Catalog order of default ids. The set below is used for quick membership tests.
        val desired = ShippedBehaviorPresetCatalog.DEFAULT_PRESETS.map { it.behaviorId }
        val desiredSet = desired.toSet()
        val allIds = mutableListOf<String>()
        // System-origin rows are neither read nor renumbered. Ties in orderInList are broken by
        // id, so the starting order is deterministic.
        db.query(
            """
            SELECT id FROM specific_behaviors
            WHERE origin != 'system'
            ORDER BY orderInList ASC, id ASC
            """.trimIndent(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Collects ids in their current display order.
                allIds.add(cursor.getString(0))
            }
        }
        if (allIds.isEmpty()) return
        // Example: catalog [A, B, C] and current rows [U1, B, U2, A] give [A, B] followed by [U1,
        // U2]. C is absent and is skipped, and the user rows keep their relative order.
        val reordered = desired.filter { it in allIds.toSet() } + allIds.filterNot { it in desiredSet }
        // Writes dense positions 0..n-1 with one UPDATE per non-system row, including rows whose
        // position does not change.
        reordered.forEachIndexed { index, id ->
            db.execSQL(
                """
                UPDATE specific_behaviors
                SET orderInList = $index
                WHERE id = ${sqlQuote(id)}
                """.trimIndent(),
            )
        }
    }

    /**
     * Only rewrites ordering when default presets are not yet occupying the
     * first slots.
     */
    fun ensureDefaultPresetsFirstIfNeeded(db: SupportSQLiteDatabase) {
        val desired = ShippedBehaviorPresetCatalog.DEFAULT_PRESETS.map { it.behaviorId }
        // Present defaults in catalog order, counting rows of any origin.
        val presentDefaults = desired.filter { behaviorExists(db, it) }
        if (presentDefaults.isEmpty()) return
        // Despite its name, this list receives every non-system id in display order.
        val topThree = mutableListOf<String>()
        db.query(
            """
            SELECT id FROM specific_behaviors
            WHERE origin != 'system'
            ORDER BY orderInList ASC, id ASC
            """.trimIndent(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                topThree.add(cursor.getString(0))
            }
        }
        // Guard for the case where the present defaults exist only as system-origin rows and so
        // are not listed.
        if (topThree.isEmpty()) return
        // Compares the first N display slots with the N present defaults in catalog order.
        // Example: present [A, B] with rows [A, U1, B] gives the slice [A, U1], which differs, so
        // the list is reordered. Rows [A, B, U1] match and nothing is written.
        val topSlice = topThree.take(presentDefaults.size)
        if (topSlice != presentDefaults) {
            reorderDefaultPresetsFirst(db)
        }
    }

    /**
     * Snapshot of one behavior row. The 0/1 flags stay as Int so they can be written back
     * unchanged into the INSERT for a copy.
     */
    private data class StoredBehaviorRow(
        val filterId: Long,
        val name: String,
        val enabled: Int,
        val stopOnMatch: Int,
        val handling: String,
        val repostPriorityOverride: String?,
        val syncDirective: String,
        val keepUntilManual: Int,
    )

    /**
     * Column values of one extended_filters row, read as text except orIndex. They are turned back
     * into a ShippedExtendedFilterSpec when cloned.
     */
    private data class StoredExtendedFilterRow(
        val orIndex: Int,
        val appPackages: String,
        val categories: String,
        val priorities: String,
        val origins: String,
        val deviceIds: String,
        val channelIds: String,
        val hasActions: String,
        val actions: String,
        val isGrouping: String,
    )

    /**
     * Overwrites the behavior row in place. Its id and orderInList are kept, and its origin is set
     * to 'user'. Text filters are not touched.
     */
    private fun revertPreset(
        db: SupportSQLiteDatabase,
        preset: ShippedBehaviorPreset,
    ): Boolean {
        if (!behaviorExists(db, preset.behaviorId)) return false
        /**
         * Looks up the shipped filter by its catalog name and creates it when missing. The
         * behavior is then pointed at that filter, even if it was linked to another one, and the
         * previously linked filter row stays in the table.
         */
        val filterId = ensureFilter(db, preset) ?: return false
        /**
         * Every extended clause of the shipped filter takes the catalog values. When the filter
         * has no clause, one is inserted.
         */
        overwriteExtendedFilter(db, filterId, preset.extendedFilter)
        db.execSQL(
            """
            UPDATE specific_behaviors
            SET
                name = ${sqlQuote(preset.behaviorName)},
                origin = 'user',
                enabled = ${if (preset.enabled) 1 else 0},
                stopOnMatch = ${if (preset.stopOnMatch) 1 else 0},
                filterId = $filterId,
                handling = ${sqlQuote(preset.handling)},
                repostPriorityOverride = ${sqlQuoteNullable(preset.repostPriorityOverride)},
                syncDirective = ${sqlQuote(preset.syncDirective)},
                keepUntilManual = ${if (preset.keepUntilManual) 1 else 0}
            WHERE id = ${sqlQuote(preset.behaviorId)}
            """.trimIndent(),
        )
        return true
    }

    /**
     * Clones the current behavior and its filter under new names, then deletes the original and
     * seeds the shipped default again under the same id.
     */
    private fun keepCopyAndRestorePreset(
        db: SupportSQLiteDatabase,
        preset: ShippedBehaviorPreset,
    ): Boolean {
        val existing = readBehavior(db, preset.behaviorId) ?: return false
        // Falls back to the catalog filter name when the linked filter row no longer exists.
        val existingFilterName = readFilterName(db, existing.filterId) ?: preset.filterName
        // Must be read before seedIfMissing below overwrites the shipped filter's clause. Only one
        // clause is read, so the copy carries at most one extended clause and no text filter.
        val existingClause = readExtendedFilter(db, existing.filterId)

        // Example: if "Work (copy)" is taken, the result is "Work (copy) 2", then "Work (copy) 3",
        // and so on.
        val copyFilterName = uniqueFilterName(db, "$existingFilterName (copy)")
        db.execSQL(
            """
            INSERT INTO feed_filter_presets(name, origin)
            VALUES (${sqlQuote(copyFilterName)}, 'user')
            """.trimIndent(),
        )
        // The new filter id is read back by the unique name that was just inserted. If that lookup
        // fails, the method returns false after the filter row has already been written.
        val copyFilterId = readFilterIdByName(db, copyFilterName) ?: return false
        // A filter with no extended clause produces a copy with none.
        if (existingClause != null) {
            insertExtendedFilter(db, copyFilterId, existingClause)
        }

        val copyBehaviorName = uniqueBehaviorName(db, "${existing.name} (copy)")
        // The copy gets a fresh random id, so it can never clash with a catalog behavior id.
        val copyId = UUID.randomUUID().toString()
        // The copy is appended after the last non-system behavior. Its flags and settings are
        // copied verbatim from the snapshot.
        db.execSQL(
            """
            INSERT INTO specific_behaviors(
                id,
                orderInList,
                name,
                origin,
                enabled,
                stopOnMatch,
                filterId,
                handling,
                repostPriorityOverride,
                syncDirective,
                keepUntilManual
            ) VALUES (
                ${sqlQuote(copyId)},
                ${nextUserBehaviorOrder(db)},
                ${sqlQuote(copyBehaviorName)},
                'user',
                ${existing.enabled},
                ${existing.stopOnMatch},
                $copyFilterId,
                ${sqlQuote(existing.handling)},
                ${sqlQuoteNullable(existing.repostPriorityOverride)},
                ${sqlQuote(existing.syncDirective)},
                ${existing.keepUntilManual}
            )
            """.trimIndent(),
        )

        // The original row must be gone, because seedIfMissing returns early when the id still
        // exists.
        db.execSQL("DELETE FROM specific_behaviors WHERE id = ${sqlQuote(preset.behaviorId)}")
        // The restored default is appended below the copy. The reorder in applyRestoreChoices then
        // moves it to the top.
        return seedIfMissing(db, preset, appendUserOrder = true)
    }

    /**
     * Parameterized lookup by id. It returns null when no row matches.
     */
    private fun readBehavior(
        db: SupportSQLiteDatabase,
        behaviorId: String,
    ): StoredBehaviorRow? =
        db.query(
            """
            SELECT filterId, name, enabled, stopOnMatch, handling, repostPriorityOverride, syncDirective, keepUntilManual
            FROM specific_behaviors
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(behaviorId),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            // Column indexes follow the SELECT list. The nullable repostPriorityOverride is
            // checked with isNull before it is read.
            StoredBehaviorRow(
                filterId = cursor.getLong(0),
                name = cursor.getString(1),
                enabled = cursor.getInt(2),
                stopOnMatch = cursor.getInt(3),
                handling = cursor.getString(4),
                repostPriorityOverride = if (cursor.isNull(5)) null else cursor.getString(5),
                syncDirective = cursor.getString(6),
                keepUntilManual = cursor.getInt(7),
            )
        }

    /**
     * Null when the filter id no longer has a row.
     */
    private fun readFilterName(
        db: SupportSQLiteDatabase,
        filterId: Long,
    ): String? = db.query(
        "SELECT name FROM feed_filter_presets WHERE id = ? LIMIT 1",
        arrayOf(filterId.toString()),
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else cursor.getString(0)
    }

    /**
     * Returns the first row with this exact name. ensureFilter and uniqueFilterName rely on names
     * to identify filters.
     */
    private fun readFilterIdByName(
        db: SupportSQLiteDatabase,
        filterName: String,
    ): Long? = db.query(
        "SELECT id FROM feed_filter_presets WHERE name = ? LIMIT 1",
        arrayOf(filterName),
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else cursor.getLong(0)
    }

    /**
     * Returns at most one clause. When a filter has several, the query fixes no order among them.
     */
    private fun readExtendedFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
    ): StoredExtendedFilterRow? = db.query(
        """
        SELECT orIndex, appPackages, categories, priorities, origins, deviceIds, channelIds, hasActions, actions, isGrouping
        FROM extended_filters
        WHERE filterId = ?
        LIMIT 1
        """.trimIndent(),
        arrayOf(filterId.toString()),
    ).use { cursor ->
        if (!cursor.moveToFirst()) return@use null
        StoredExtendedFilterRow(
            orIndex = cursor.getInt(0),
            appPackages = cursor.getString(1),
            categories = cursor.getString(2),
            priorities = cursor.getString(3),
            origins = cursor.getString(4),
            deviceIds = cursor.getString(5),
            channelIds = cursor.getString(6),
            hasActions = cursor.getString(7),
            actions = cursor.getString(8),
            isGrouping = cursor.getString(9),
        )
    }

    private fun overwriteExtendedFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
        spec: ShippedExtendedFilterSpec,
    ) {
        // The UPDATE targets every clause with this filterId, while the existence check only
        // needs one.
        db.query(
            "SELECT id FROM extended_filters WHERE filterId = ? LIMIT 1",
            arrayOf(filterId.toString()),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // Runs while the existence cursor is still open inside use.
                db.execSQL(
                    """
                    UPDATE extended_filters
                    SET
                        orIndex = ${spec.orIndex},
                        appPackages = ${sqlQuote(spec.appPackages)},
                        categories = ${sqlQuote(spec.categories)},
                        priorities = ${sqlQuote(spec.priorities)},
                        origins = ${sqlQuote(spec.origins)},
                        deviceIds = ${sqlQuote(spec.deviceIds)},
                        channelIds = ${sqlQuote(spec.channelIds)},
                        hasActions = ${sqlQuote(spec.hasActions)},
                        actions = ${sqlQuote(spec.actions)},
                        isGrouping = ${sqlQuote(spec.isGrouping)}
                    WHERE filterId = $filterId
                    """.trimIndent(),
                )
            } else {
                // No clause exists yet, so the spec becomes the filter's first clause.
                insertExtendedFilter(db, filterId, spec)
            }
        }
    }

    /**
     * Strings pass through sqlQuote. orIndex and filterId are numbers interpolated as they are.
     */
    private fun insertExtendedFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
        spec: ShippedExtendedFilterSpec,
    ) {
        db.execSQL(
            """
            INSERT INTO extended_filters(
                filterId,
                orIndex,
                appPackages,
                categories,
                priorities,
                origins,
                deviceIds,
                channelIds,
                hasActions,
                actions,
                isGrouping
            ) VALUES (
                $filterId,
                ${spec.orIndex},
                ${sqlQuote(spec.appPackages)},
                ${sqlQuote(spec.categories)},
                ${sqlQuote(spec.priorities)},
                ${sqlQuote(spec.origins)},
                ${sqlQuote(spec.deviceIds)},
                ${sqlQuote(spec.channelIds)},
                ${sqlQuote(spec.hasActions)},
                ${sqlQuote(spec.actions)},
                ${sqlQuote(spec.isGrouping)}
            )
            """.trimIndent(),
        )
    }

    /**
     * Converts a stored row into a spec so that the single INSERT statement above is reused.
     */
    private fun insertExtendedFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
        row: StoredExtendedFilterRow,
    ) {
        insertExtendedFilter(
            db,
            filterId,
            ShippedExtendedFilterSpec(
                orIndex = row.orIndex,
                appPackages = row.appPackages,
                categories = row.categories,
                priorities = row.priorities,
                origins = row.origins,
                deviceIds = row.deviceIds,
                channelIds = row.channelIds,
                hasActions = row.hasActions,
                actions = row.actions,
                isGrouping = row.isGrouping,
            ),
        )
    }

    /**
     * Runs one query per candidate and stops at the first name no filter row uses. Suffixes start
     * at 2.
     */
    private fun uniqueFilterName(db: SupportSQLiteDatabase, baseName: String): String {
        var candidate = baseName
        var suffix = 2
        while (readFilterIdByName(db, candidate) != null) {
            candidate = "$baseName $suffix"
            suffix++
        }
        return candidate
    }

    /**
     * The same suffix scheme as uniqueFilterName, checked against behavior names of any origin.
     */
    private fun uniqueBehaviorName(db: SupportSQLiteDatabase, baseName: String): String {
        var candidate = baseName
        var suffix = 2
        while (behaviorNameExists(db, candidate)) {
            candidate = "$baseName $suffix"
            suffix++
        }
        return candidate
    }

    /**
     * An exact, case-as-stored name match across all behavior rows.
     */
    private fun behaviorNameExists(db: SupportSQLiteDatabase, name: String): Boolean =
        db.query(
            "SELECT id FROM specific_behaviors WHERE name = ? LIMIT 1",
            arrayOf(name),
        ).use { it.moveToFirst() }

    /**
     * Returns true only when the behavior row exists after the insert. Filter rows may be created
     * even when it returns false.
     */
    private fun seedIfMissing(
        db: SupportSQLiteDatabase,
        preset: ShippedBehaviorPreset,
        appendUserOrder: Boolean,
    ): Boolean {
        // An existing id is left completely alone, so edits to a seeded preset are never
        // overwritten here.
        if (behaviorExists(db, preset.behaviorId)) return false

        // Nothing is inserted when the filter id cannot be read back.
        val filterId = ensureFilter(db, preset) ?: return false

        // Defaults always get the shipped extended clause written over them. System presets only
        // get a clause when the filter has none.
        if (preset.kind == PresetKind.DEFAULT) {
            overwriteExtendedFilter(db, filterId, preset.extendedFilter)
        } else {
            ensureExtendedFilter(db, filterId, preset.extendedFilter)
        }
        // Adds the text clause only if the spec has text and the filter has no text clause yet.
        ensureTextFilter(db, filterId, preset.textFilter)

        // Example: SYSTEM uses systemOrderInList, and a default with the append flag and a highest
        // non-system orderInList of 4 gets 5. A default without the append flag falls back to
        // systemOrderInList.
        val orderInList = when {
            preset.kind == PresetKind.SYSTEM -> preset.systemOrderInList
            appendUserOrder -> nextUserBehaviorOrder(db)
            else -> preset.systemOrderInList
        }

        // INSERT OR IGNORE skips a conflicting row without raising an error, so success is
        // confirmed by the existence check that follows.
        db.execSQL(
            """
            INSERT OR IGNORE INTO specific_behaviors(
                id,
                orderInList,
                name,
                origin,
                enabled,
                stopOnMatch,
                filterId,
                handling,
                repostPriorityOverride,
                syncDirective,
                keepUntilManual
            ) VALUES (
                ${sqlQuote(preset.behaviorId)},
                $orderInList,
                ${sqlQuote(preset.behaviorName)},
                ${sqlQuote(if (preset.kind == PresetKind.SYSTEM) "system" else "user")},
                ${if (preset.enabled) 1 else 0},
                ${if (preset.stopOnMatch) 1 else 0},
                $filterId,
                ${sqlQuote(preset.handling)},
                ${sqlQuoteNullable(preset.repostPriorityOverride)},
                ${sqlQuote(preset.syncDirective)},
                ${if (preset.keepUntilManual) 1 else 0}
            )
            """.trimIndent(),
        )
        return behaviorExists(db, preset.behaviorId)
    }

    /**
     * Returns the id of the filter with the preset's name, whether it was just inserted or already
     * present. An existing row keeps its own origin.
     */
    private fun ensureFilter(
        db: SupportSQLiteDatabase,
        preset: ShippedBehaviorPreset,
    ): Long? {
        db.execSQL(
            """
            INSERT OR IGNORE INTO feed_filter_presets(name, origin)
            VALUES (${sqlQuote(preset.filterName)}, ${sqlQuote(preset.filterOrigin)})
            """.trimIndent(),
        )
        return db.query(
            """
            SELECT id FROM feed_filter_presets
            WHERE name = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(preset.filterName),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getLong(0)
        }
    }

    /**
     * Inserts the spec only when the filter has no extended clause. Existing clauses keep their
     * values.
     */
    private fun ensureExtendedFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
        spec: ShippedExtendedFilterSpec,
    ) {
        val exists = db.query(
            """
            SELECT id FROM extended_filters
            WHERE filterId = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(filterId.toString()),
        ).use { cursor -> cursor.moveToFirst() }
        if (exists) return

        db.execSQL(
            """
            INSERT INTO extended_filters(
                filterId,
                orIndex,
                appPackages,
                categories,
                priorities,
                origins,
                deviceIds,
                channelIds,
                hasActions,
                actions,
                isGrouping
            ) VALUES (
                $filterId,
                ${spec.orIndex},
                ${sqlQuote(spec.appPackages)},
                ${sqlQuote(spec.categories)},
                ${sqlQuote(spec.priorities)},
                ${sqlQuote(spec.origins)},
                ${sqlQuote(spec.deviceIds)},
                ${sqlQuote(spec.channelIds)},
                ${sqlQuote(spec.hasActions)},
                ${sqlQuote(spec.actions)},
                ${sqlQuote(spec.isGrouping)}
            )
            """.trimIndent(),
        )
    }

    private fun ensureTextFilter(
        db: SupportSQLiteDatabase,
        filterId: Long,
        spec: ShippedTextFilterSpec,
    ) {
        // A spec with blank title and blank text adds no clause.
        if (spec.title.isBlank() && spec.text.isBlank()) return

        val exists = db.query(
            """
            SELECT id FROM text_filters
            WHERE filterId = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(filterId.toString()),
        ).use { cursor -> cursor.moveToFirst() }
        // An existing text clause is kept, even if its content differs from the spec.
        if (exists) return

        // The seeded text clause always gets orIndex 0.
        db.execSQL(
            """
            INSERT INTO text_filters(
                filterId,
                orIndex,
                title,
                text
            ) VALUES (
                $filterId,
                0,
                ${sqlQuote(spec.title)},
                ${sqlQuote(spec.text)}
            )
            """.trimIndent(),
        )
    }

    /**
     * Matches by id regardless of origin, so a system row with a default's id also counts as
     * present.
     */
    private fun behaviorExists(
        db: SupportSQLiteDatabase,
        behaviorId: String,
    ): Boolean =
        db.query(
            """
            SELECT id FROM specific_behaviors
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(behaviorId),
        ).use { cursor -> cursor.moveToFirst() }

    /**
     * System rows are excluded. COALESCE turns an empty table into -1, so the first non-system row
     * gets 0. Example: a maximum of 7 yields 8.
     */
    private fun nextUserBehaviorOrder(db: SupportSQLiteDatabase): Int {
        val maxOrder = db.query(
            """
            SELECT COALESCE(MAX(orderInList), -1) AS maxOrder
            FROM specific_behaviors
            WHERE origin != 'system'
            """.trimIndent(),
        ).use { cursor ->
            if (!cursor.moveToFirst()) -1 else cursor.getInt(0)
        }
        return maxOrder + 1
    }

    /**
     * Doubles single quotes and wraps the value in quotes. Example: it's becomes 'it''s'.
     */
    private fun sqlQuote(value: String): String =
        "'" + value.replace("'", "''") + "'"

    /**
     * Null becomes the unquoted SQL keyword NULL, and any other value is quoted as a string.
     */
    private fun sqlQuoteNullable(value: String?): String =
        value?.let { sqlQuote(it) } ?: "NULL"
}
