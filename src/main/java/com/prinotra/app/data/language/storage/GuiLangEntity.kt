/*
 * One gui_languages row keyed by tag; GuiLangDao.getAll lists rows with isBase true first, then by
 * displayName.
 */
package com.prinotra.app.data.language.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gui_languages")
data class GuiLangEntity(
    @PrimaryKey val tag: String,
    val displayName: String,
    val nativeName: String,
    val isBase: Boolean,
    val installedAt: Long,
    val sourceDictionaryVersion: Int
)
