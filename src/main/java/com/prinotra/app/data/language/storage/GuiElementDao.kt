/*
 * Declares the Room queries over gui_elements rows, keyed by element key: sorted reads, a count,
 * pruning by an active key list, and replace-on-conflict writes.
 */
package com.prinotra.app.data.language.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GuiElementDao {
    @Query("SELECT * FROM gui_elements ORDER BY key COLLATE NOCASE ASC")
    suspend fun getAll(): List<GuiElementEntity>

    @Query("SELECT * FROM gui_elements WHERE key = :key LIMIT 1")
    suspend fun getByKey(key: String): GuiElementEntity?

    @Query("SELECT COUNT(*) FROM gui_elements")
    suspend fun countAll(): Int

    /**
     * Returns how many rows were removed; with keys a and b stored and activeKeys [a], only b
     * goes.
     */
    @Query("DELETE FROM gui_elements WHERE key NOT IN (:activeKeys)")
    suspend fun deleteKeysNotIn(activeKeys: List<String>): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: GuiElementEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<GuiElementEntity>)

    @Query("DELETE FROM gui_elements WHERE key = :key")
    suspend fun deleteByKey(key: String)
}
