/*
 * Identifies one stored chunk by hash, its index and the final index.
 */
package com.prinotra.app.data.notifications.storage

data class ResourceChunkRef(
    val hash: String,
    val chunk: Int,
    val lastChunk: Int,
)
