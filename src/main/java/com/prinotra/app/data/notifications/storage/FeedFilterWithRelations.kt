/*
 * Room loads a filter preset with its text, extended and state filter rows, matched where each
 * child's filterId equals the preset's id.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Embedded
import androidx.room.Relation

/**
 * The unit-separator control character that joins list items inside one stored string.
 */
private const val FILTER_RELATIONS_SEPARATOR = "\u001F"

data class FeedFilterWithRelations(
    @Embedded val preset: FeedFilterPresetEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "filterId",
    )
    val textFilters: List<TextFilterEntity>,
    @Relation(
        parentColumn = "id",
        entityColumn = "filterId",
    )
    val extendedFilters: List<ExtendedFilterEntity>,
    @Relation(
        parentColumn = "id",
        entityColumn = "filterId",
    )
    val stateFilters: List<StateFilterEntity>,
) {
    /**
     * This is re-sorted on every read, and sortedBy is stable, so rows with equal orIndex keep
     * Room's load order.
     */
    val extendedOrdered: List<ExtendedFilterEntity> get() = extendedFilters.sortedBy { it.orIndex }
    val stateOrdered: List<StateFilterEntity> get() = stateFilters.sortedBy { it.orIndex }

    /**
     * This is null when the preset has no extended rows.
     */
    val extended: ExtendedFilterEntity? get() = extendedOrdered.firstOrNull()
    val state: StateFilterEntity? get() = stateOrdered.firstOrNull()

    val id: Long get() = preset.id
    val name: String get() = preset.name
    val origin: String get() = preset.origin

    fun decodeList(value: String): List<String> {
        // Blank input gives an empty list, and blank segments are dropped, so "a", separator,
        // separator, "b" yields [a, b].
        if (value.isBlank()) return emptyList()
        return value.split(FILTER_RELATIONS_SEPARATOR)
            .filter { it.isNotBlank() }
    }
}
