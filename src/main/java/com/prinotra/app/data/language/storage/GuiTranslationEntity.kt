package com.prinotra.app.data.language.storage

import androidx.room.Entity

/**
 * Each element has at most one translation per language.
 */
@Entity(
    tableName = "gui_translations",
    primaryKeys = ["elementKey", "languageCode"]
)
/**
 * A null text and an empty text both count as missing in the non-empty query.
 */
data class GuiTranslationEntity(
    val elementKey: String,
    val languageCode: String,
    val text: String?,
    val sourceType: String,
    val translationState: String,
    val updatedAt: Long
)
