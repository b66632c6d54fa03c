/*
 * Reads the domain-terms resource once, on first use, and answers three queries: which term ids a
 * text or explicit refs point to, a glossary sentence for given ids, and an element context with
 * that glossary appended. Ids are normalized to lowercase with underscores and kept only if the
 * catalog has them. A missing resource throws on the first access to the catalog.
 */
package com.prinotra.shared.translation

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Loads localization/domain-terms.json and builds glossary hints for element translation context.
 */
object DomainTermContext {

    const val DEFAULT_ELEMENT_CONTEXT = "GUI text element"

    private val catalog: DomainTermsFile by lazy {
        val stream = DomainTermContext::class.java.classLoader
            .getResourceAsStream("localization/domain-terms.json")
            ?: error("Missing localization/domain-terms.json resource")
        stream.reader(Charsets.UTF_8).buffered().use { reader ->
            gson.fromJson(reader, DomainTermsFile::class.java)
        }
    }

    fun knownTermIds(): Set<String> = catalog.terms.keys

    /**
     * Term ids referenced by [explicitRefs] and optionally detected from [englishText].
     */
    fun resolveTermIds(englishText: String, explicitRefs: Collection<String> = emptyList()): List<String> {
        // The linked set drops duplicates between explicit refs and detected ids. The final sort
        // makes the result independent of catalog order.
        val out = linkedSetOf<String>()
        for (ref in explicitRefs) {
            normalizeTermId(ref)?.let { out.add(it) }
        }
        val text = englishText.trim()
        // Blank text skips detection, so only the normalized explicit refs are returned.
        if (text.isNotEmpty()) {
            for ((id, def) in catalog.terms) {
                // Ref-only terms are never detected from text and enter only through explicit
                // refs.
                if (def.refOnly) continue
                if (id in out) continue
                if (matchesTerm(text, id, def)) {
                    out.add(id)
                }
            }
        }
        return out.sorted()
    }

    fun augmentElementContext(
        elementContext: String,
        domainTermRefs: Collection<String>,
    ): String {
        // Blank context falls back to "GUI text element."; for example, "Save button" becomes
        // "Save button.".
        val base = ensureTerminalPunctuation(
            elementContext.trim().ifBlank { DEFAULT_ELEMENT_CONTEXT },
        )
        // Refs are normalized, unknown ones dropped, deduplicated and sorted, so the glossary
        // order is stable.
        val suffix = termGlossarySuffix(domainTermRefs.mapNotNull { normalizeTermId(it) }.distinct().sorted())
        // With no usable glossary lines, only the punctuated base is returned.
        return if (suffix == null) base else ensureTerminalPunctuation("$base $suffix")
    }

    fun termGlossarySuffix(termIds: Collection<String>): String? {
        // Ids are looked up as given, without normalization, so callers must pass catalog ids. Ids
        // that are unknown or have a blank context are skipped, and underscores are shown as
        // spaces.
        val glossaryLines = termIds.mapNotNull { id ->
            val def = catalog.terms[id] ?: return@mapNotNull null
            val definition = def.context.trim()
            if (definition.isEmpty()) return@mapNotNull null
            "${id.replace('_', ' ')} = $definition"
        }
        if (glossaryLines.isEmpty()) return null
        return "$GLOSSARY_PREFIX ${glossaryLines.joinToString("; ")}. $GLOSSARY_FALLBACK_INSTRUCTION"
    }

    fun detectTermIdsFromEnglish(englishText: String): List<String> =
        resolveTermIds(englishText, emptyList())

    private fun normalizeTermId(raw: String): String? {
        // For example, " Print-Job" becomes "print_job".
        val id = raw.trim().lowercase().replace('-', '_')
        if (id.isEmpty() || !catalog.terms.containsKey(id)) return null
        return id
    }

    private fun matchesTerm(englishText: String, termId: String, definition: DomainTermDefinition): Boolean {
        // Without explicit patterns, the term id itself is matched as a whole word.
        val patterns = definition.patterns.ifEmpty {
            // For "print_job" this builds \bprint job\b. Catalog patterns are used as raw regexes,
            // compiled case-insensitively on each call.
            listOf("\\b" + Regex.escape(termId.replace('_', ' ')) + "\\b")
        }
        return patterns.any { pattern ->
            Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(englishText)
        }
    }

    private val gson = Gson()

    private data class DomainTermsFile(
        val version: Int = 1,
        val terms: Map<String, DomainTermDefinition> = emptyMap(),
    )

    private data class DomainTermDefinition(
        val context: String = "",
        val patterns: List<String> = emptyList(),
        @SerializedName("ref_only") val refOnly: Boolean = false,
    )

    const val GLOSSARY_PREFIX =
        "Take into account that the following domain-specific terms are used in the text:"

    const val GLOSSARY_FALLBACK_INSTRUCTION =
        "If no good target-language equivalent exists for a listed domain term, keep the English word from the source text."

    internal fun ensureTerminalPunctuation(contextDescription: String): String {
        val text = contextDescription.trim()
        // Blank input falls back to the default context, which has no period of its own.
        if (text.isBlank()) return DEFAULT_ELEMENT_CONTEXT
        return when {
            text.endsWith(".") || text.endsWith("!") || text.endsWith("?") -> text
            else -> "$text."
        }
    }
}
