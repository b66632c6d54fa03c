/*
 * One gui_elements row keyed by key, with English text plus current and seed copies of its context
 * description and resource id; sourceType defaults to "seed".
 */
package com.prinotra.app.data.language.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gui_elements")
data class GuiElementEntity(
    @PrimaryKey val key: String,
    val contextDescription: String,
    val androidResourceId: String? = null,
    val seedAndroidResourceId: String? = null,
    val englishText: String,
    val sourceType: String = "seed",
    val seedContextDescription: String = ""
)
