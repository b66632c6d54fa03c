/*
 * Declares the Room queries over gui_translations, whose rows are addressed by element key plus
 * language code. Reads sort by key case-insensitively. resolveText falls back to the 'en' row when
 * the requested language's text is null or missing. The update queries reset or flag rows as
 * pending by language, key or source type without deleting any row.
 */
package com.prinotra.app.data.language.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GuiTranslationDao {
    @Query("SELECT * FROM gui_translations ORDER BY languageCode ASC, elementKey COLLATE NOCASE ASC")
    suspend fun getAll(): List<GuiTranslationEntity>

    @Query("SELECT * FROM gui_translations WHERE languageCode = :languageCode ORDER BY elementKey COLLATE NOCASE ASC")
    suspend fun getByLanguage(languageCode: String): List<GuiTranslationEntity>

    /**
     * Skips rows whose text is null, empty or only spaces, since one-argument TRIM strips spaces,
     * so '  ' is excluded.
     */
    @Query("SELECT * FROM gui_translations WHERE languageCode = :languageCode AND text IS NOT NULL AND TRIM(text) != '' ORDER BY elementKey COLLATE NOCASE ASC")
    suspend fun getNonEmptyByLanguage(languageCode: String): List<GuiTranslationEntity>

    @Query("SELECT * FROM gui_translations WHERE elementKey = :elementKey AND languageCode = :languageCode LIMIT 1")
    suspend fun getByKeyAndLanguage(elementKey: String, languageCode: String): GuiTranslationEntity?

    @Query("SELECT COALESCE((SELECT text FROM gui_translations WHERE elementKey = :elementKey AND languageCode = :languageCode LIMIT 1), (SELECT text FROM gui_translations WHERE elementKey = :elementKey AND languageCode = 'en' LIMIT 1))")
    suspend fun resolveText(elementKey: String, languageCode: String): String?

    @Query("DELETE FROM gui_translations WHERE languageCode = :languageCode AND sourceType = :sourceType")
    suspend fun deleteByLanguageAndSource(languageCode: String, sourceType: String)

    /**
     * Blanks text and sets pendingState on every row of the language except manual ones, so manual
     * edits survive a refresh.
     */
    @Query("UPDATE gui_translations SET text = '', translationState = :pendingState, updatedAt = :updatedAt WHERE languageCode = :languageCode AND sourceType != :manualSourceType")
    suspend fun clearMachineTranslationsForLanguageRefresh(
        languageCode: String,
        manualSourceType: String,
        pendingState: String,
        updatedAt: Long
    )

    /**
     * Sets only the state and timestamp, keeping existing text, for rows of the given source type.
     */
    @Query("UPDATE gui_translations SET translationState = :pendingState, updatedAt = :updatedAt WHERE languageCode IN (:languageCodes) AND sourceType = :sourceType")
    suspend fun markMachineTranslationsPendingByLanguageCodes(
        languageCodes: List<String>,
        sourceType: String,
        pendingState: String,
        updatedAt: Long
    )

    /**
     * Flags non-empty translations of the listed keys in every language except baseLanguageCode;
     * blank rows stay as they are.
     */
    @Query("UPDATE gui_translations SET translationState = :pendingState, updatedAt = :updatedAt WHERE elementKey IN (:elementKeys) AND languageCode != :baseLanguageCode AND sourceType = :sourceType AND text IS NOT NULL AND TRIM(text) != ''")
    suspend fun markMachineTranslationsPendingByKeys(
        elementKeys: List<String>,
        sourceType: String,
        pendingState: String,
        baseLanguageCode: String,
        updatedAt: Long
    )

    /**
     * On a clash of elementKey and languageCode the stored row is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(translation: GuiTranslationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(translations: List<GuiTranslationEntity>)
}
