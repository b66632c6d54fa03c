/*
 * Room row holding one chunk of a resource's bytes; a whole resource is rows 0 through lastChunk
 * sharing one hash.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique hash-chunk index permits at most one row per chunk index of a hash.
 */
@Entity(
    tableName = "resources",
    indices = [
        Index(value = ["hash", "chunk"], unique = true),
        Index(value = ["lastUsedAt"]),
        Index(value = ["hash", "lastChunk"]),
    ],
)
data class ResourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val hash: String,
    val chunk: Int = 0,
    val lastChunk: Int = 0,
    val content: ByteArray,
    val mimeType: String?,
    val byteSize: Int,
    val createdAt: Long,
    val lastUsedAt: Long,
)
