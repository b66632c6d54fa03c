package com.prinotra.app.data.notifications.storage

/**
 * One stored chunk of a resource; a whole resource has chunk and lastChunk both 0.
 */
internal data class ResourceEntity(
    val id: Long = 0,
    val hash: String,
    val chunk: Int = 0,
    val lastChunk: Int = 0,
    val content: ByteArray,
    val mimeType: String?,
    val byteSize: Int,
    val createdAt: Long,
    val lastUsedAt: Long,
)
