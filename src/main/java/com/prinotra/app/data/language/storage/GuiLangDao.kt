package com.prinotra.app.data.language.storage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface GuiLangDao {
    /**
     * Base languages are listed first, then the rest alphabetically by display name, ignoring
     * case.
     */
    @Query("SELECT * FROM gui_languages ORDER BY isBase DESC, displayName COLLATE NOCASE ASC")
    suspend fun getAll(): List<GuiLangEntity>

    /**
     * Returns only whether a row exists and never loads it.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM gui_languages WHERE tag = :tag LIMIT 1)")
    suspend fun exists(tag: String): Boolean

    @Query("SELECT * FROM gui_languages WHERE tag = :tag LIMIT 1")
    suspend fun getByTag(tag: String): GuiLangEntity?

    @Upsert
    suspend fun upsert(language: GuiLangEntity)

    /**
     * Updates existing tags wholesale, including installedAt; an update never deletes the row, so
     * the language's translations (ON DELETE CASCADE) stay.
     */
    @Upsert
    suspend fun upsertAll(languages: List<GuiLangEntity>)

    @Query("DELETE FROM gui_languages WHERE tag = :tag")
    suspend fun deleteByTag(tag: String)
}
