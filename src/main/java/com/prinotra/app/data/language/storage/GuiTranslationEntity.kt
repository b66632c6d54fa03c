package com.prinotra.app.data.language.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Each element has at most one translation per language; removing a language removes its
 * translations.
 */
@Entity(
    tableName = "gui_translations",
    primaryKeys = ["elementKey", "languageCode"],
    foreignKeys = [ForeignKey(
        entity = GuiLangEntity::class,
        parentColumns = ["tag"],
        childColumns = ["languageCode"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("languageCode")]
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
