package com.prinotra.app.data.notifications.storage

import java.io.ByteArrayOutputStream

internal object ResourceChunkAssembler {

    /**
     * Joins the chunks of one resource into a single entity, or returns null when the
     * chunks are incomplete or disagree on hash, chunk count or mime type.
     */
    fun assemble(hash: String, chunks: List<ResourceEntity>): ResourceEntity? {
        if (chunks.isEmpty()) return null
        val sorted = chunks.sortedBy { it.chunk }
        if (sorted.first().chunk != 0) return null
        if (sorted.any { it.hash != hash }) return null
        val lastChunk = sorted.first().lastChunk
        if (sorted.any { it.lastChunk != lastChunk }) return null
        // The highest chunk number must equal lastChunk, so a missing tail chunk returns null.
        if (sorted.last().chunk != lastChunk) return null
        // After the first and last checks, this rejects gaps or duplicates, e.g. chunks 0,1,1,3
        // with lastChunk 3.
        if (sorted.withIndex().any { (index, chunk) -> chunk.chunk != index }) return null
        val mimeType = sorted.first().mimeType
        if (sorted.any { it.mimeType != mimeType }) return null
        val content = ByteArrayOutputStream().use { output ->
            sorted.forEach { output.write(it.content) }
            output.toByteArray()
        }
        // The result is one unchunked entity with chunk and lastChunk both 0, and byteSize taken
        // from the joined bytes.
        return ResourceEntity(
            hash = hash,
            chunk = 0,
            lastChunk = 0,
            content = content,
            mimeType = mimeType,
            byteSize = content.size,
            createdAt = sorted.minOf { it.createdAt },
            lastUsedAt = sorted.maxOf { it.lastUsedAt },
        )
    }
}
