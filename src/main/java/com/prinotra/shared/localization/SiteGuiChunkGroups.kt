/*
 * Gathers keys named "<base>.chunk.<N>" into groups ordered by N. It joins their English text into
 * one string with "{chunk:N}" markers and builds translator context that asks for those markers to
 * be kept. splitTranslated later cuts the translated string back into per-key text at the same
 * markers. The member with the highest index owns the group. Most methods sort by index
 * themselves, so members may arrive in any order.
 */
package com.prinotra.shared.localization

/**
 * Helpers for site/GUI translation keys split into numbered chunk keys, joining and
 * splitting their text with `{chunk:N}` boundary placeholders.
 */
object SiteGuiChunkGroups {
    data class ChunkMember(
        val key: String,
        val base: String,
        val index: Int,
        val englishText: String,
        val contextDescription: String
    )

    private val CHUNK_KEY_PATTERN = Regex("^(.+)\\.chunk\\.(\\d+)$")
    private val CHUNK_BOUNDARY_TOKEN = Regex("^chunk:\\d+$")

    /**
     * The key is trimmed first, so "home.intro.chunk.2" gives ("home.intro", 2). A digit run too
     * long for Int throws NumberFormatException.
     */
    fun parseChunkKey(key: String): Pair<String, Int>? {
        val match = CHUNK_KEY_PATTERN.matchEntire(key.trim()) ?: return null
        return match.groupValues[1] to match.groupValues[2].toInt()
    }

    fun isChunkKey(key: String): Boolean = parseChunkKey(key) != null

    /**
     * The token is matched without braces, for example "chunk:3".
     */
    fun isChunkBoundaryPlaceholder(token: String): Boolean = CHUNK_BOUNDARY_TOKEN.matches(token.trim())

    fun boundaryPlaceholder(index: Int): String = "{chunk:$index}"

    /**
     * Groups with only one chunk key are dropped. Each group's keys are sorted by index, and
     * duplicate indices are kept.
     */
    fun discoverGroupsFromKeys(keys: Collection<String>): Map<String, List<Pair<String, Int>>> {
        return keys
            .mapNotNull { key -> parseChunkKey(key)?.let { (base, index) -> base to (key to index) } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, pairs) -> pairs.sortedBy { it.second } }
            .filterValues { it.size >= 2 }
    }

    /**
     * maxBy throws NoSuchElementException on an empty collection.
     */
    fun groupOwnerKey(members: Collection<Pair<String, Int>>): String {
        return members.maxBy { it.second }.first
    }

    fun groupOwner(members: List<ChunkMember>): ChunkMember {
        return members.maxBy { it.index }
    }

    /**
     * Each marker uses the following member's own index, not its position. For example, indices 1
     * and 3 with texts "A" and "B" give "A{chunk:3}B".
     */
    fun composeEnglish(members: List<ChunkMember>): String {
        val ordered = members.sortedBy { it.index }
        return when (ordered.size) {
            0 -> ""
            1 -> ordered.single().englishText
            else -> buildString {
                append(ordered.first().englishText)
                for (i in 1 until ordered.size) {
                    append(boundaryPlaceholder(ordered[i].index))
                    append(ordered[i].englishText)
                }
            }
        }
    }

    /**
     * One token is produced per member after the lowest index, matching the markers composeEnglish
     * inserts.
     */
    fun boundaryPlaceholderTokens(members: List<ChunkMember>): List<String> {
        return members
            .sortedBy { it.index }
            .drop(1)
            .map { boundaryPlaceholder(it.index) }
    }

    fun composeContext(members: List<ChunkMember>): String {
        val baseContexts = members
            .map { it.contextDescription.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        val placeholders = boundaryPlaceholderTokens(members)
        // The instruction is added only when the group has at least two members.
        val chunkInstructions = if (placeholders.isEmpty()) {
            ""
        } else {
            "This text is split into ${members.size} chunks. Preserve these placeholders exactly " +
                "and do not translate them: ${placeholders.joinToString(", ")}."
        }
        return listOf(baseContexts, chunkInstructions)
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /**
     * members must be non-empty, since an empty list reaches ordered.last() and throws.
     */
    fun splitTranslated(translated: String, members: List<ChunkMember>): Map<String, String> {
        val ordered = members.sortedBy { it.index }
        if (ordered.size == 1) {
            return mapOf(ordered.single().key to translated)
        }

        val out = LinkedHashMap<String, String>()
        var cursor = translated
        // Each pass cuts the cursor at the first occurrence of the next member's marker. For
        // example, "A{chunk:3}B" assigns "A" to the index-1 key, and "B" becomes the cursor.
        for (boundaryIndex in 0 until ordered.size - 1) {
            val nextMember = ordered[boundaryIndex + 1]
            val marker = boundaryPlaceholder(nextMember.index)
            val markerStart = cursor.indexOf(marker)
            if (markerStart < 0) {
                // Missing boundary: the remaining text goes to the current member, later ones stay empty.
                out[ordered[boundaryIndex].key] = cursor
                for (trailingIndex in boundaryIndex + 1 until ordered.size) {
                    out[ordered[trailingIndex].key] = ""
                }
                return out
            }
            out[ordered[boundaryIndex].key] = cursor.substring(0, markerStart)
            cursor = cursor.substring(markerStart + marker.length)
        }
        out[ordered.last().key] = cursor
        return out
    }

    /**
     * Only keys in groups of two or more are considered, and each group's highest-index key is
     * left out.
     */
    fun nonOwnerMemberKeys(keys: Collection<String>): Set<String> {
        return discoverGroupsFromKeys(keys).values
            .flatMap { members ->
                val ownerKey = groupOwnerKey(members)
                members.map { it.first }.filter { it != ownerKey }
            }
            .toSet()
    }
}
