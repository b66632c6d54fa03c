/*
 * Checks and repairs brace placeholders such as {name} in machine-translated text against an
 * English source. Repair runs in a fixed order: fullwidth braces become ASCII, then bare #N#
 * sentinels are swapped for the source placeholders, then mismatched placeholders are renamed by
 * position. sanitizeMachineTranslation accepts a repaired translation only when its set of trimmed
 * placeholder names equals the source's set. describePlaceholderRejection reports the names on
 * both sides when that check fails. The object holds only precompiled regexes, so calls share no
 * mutable state.
 */
package com.prinotra.shared.translation

import kotlin.text.Regex

object TemplatePlaceholderSupport {
    private val placeholderRegex = Regex("""\{[^{}]+\}""")
    private val placeholderTokenRegex = Regex("""\{([^{}]+)\}""")
    /**
     * Allows whitespace around the digits, so "# 12 #" and "#3#" both match.
     */
    private val numericSentinelRegex = Regex("""#\s*\d+\s*#""")

    /**
     * Maps the fullwidth braces U+FF5B and U+FF5D to ASCII so that the regexes above see
     * placeholders written with them.
     */
    fun normalizePlaceholderDelimiters(text: String): String {
        return text
            .replace('\uff5b', '{')
            .replace('\uff5d', '}')
    }

    fun repairTemplatePlaceholders(sourceText: String, translatedText: String): String {
        val normalized = normalizePlaceholderDelimiters(translatedText)
        // Sentinel repair runs first so that the renaming step can work on the placeholders it
        // inserted; null means no sentinel swap applied.
        val sentinelRepair = repairLeakedNumericSentinels(sourceText, normalized)
        val base = sentinelRepair ?: normalized
        return renamePlaceholdersToMatchSource(sourceText, base)
    }

    fun hasMatchingPlaceholderTokens(sourceText: String, translatedText: String): Boolean {
        val source = placeholderTokenCounts(sourceText)
        val translated = placeholderTokenCounts(translatedText)
        // Only names are compared, not counts. For source "{a} {b}", the translation "{b} {a} {a}"
        // passes, while "{a}" or "{a} {b} {c}" fails. A source with no placeholders accepts only
        // translations with none.
        if (source.isEmpty()) return translated.isEmpty()
        return source.keys.all { token -> (translated[token] ?: 0) >= 1 } &&
            translated.keys.all { token -> token in source.keys }
    }

    fun hasPlaceholderAlignment(sourceText: String, translatedText: String): Boolean {
        return hasMatchingPlaceholderTokens(sourceText, translatedText)
    }

    fun sanitizeMachineTranslation(englishSourceText: String, translatedText: String?): String? {
        // A null, empty or whitespace-only translation yields null before any repair is tried.
        val candidate = translatedText?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val normalized = normalizePlaceholderDelimiters(candidate)
        val repaired = repairTemplatePlaceholders(englishSourceText, normalized)
        // Returns null when even the repaired text fails the name check.
        return repaired.takeIf { hasMatchingPlaceholderTokens(englishSourceText, repaired) }
    }

    fun describePlaceholderRejection(englishSourceText: String, translatedText: String): String {
        val normalized = normalizePlaceholderDelimiters(translatedText.trim())
        val repaired = repairTemplatePlaceholders(englishSourceText, normalized)
        val required = placeholderTokenCounts(englishSourceText).keys.sorted()
        // gotNames show the translation before repair, with only brace normalisation applied.
        val got = placeholderTokenCounts(normalized).keys.sorted()
        val leakedSentinels = numericSentinelRegex.findAll(normalized).map { it.value }.toList()
        return buildString {
            append("requiredNames=")
            append(required.joinToString(prefix = "[", postfix = "]"))
            append(" gotNames=")
            append(got.joinToString(prefix = "[", postfix = "]"))
            if (leakedSentinels.isNotEmpty()) {
                append(" leakedSentinels=")
                append(leakedSentinels.joinToString(prefix = "[", postfix = "]"))
            }
            // afterRepairNames is added only when the repaired text still fails and repair changed
            // the name sequence, so an unchanged result is not listed twice.
            if (!hasMatchingPlaceholderTokens(englishSourceText, repaired) && placeholderTokenSequence(repaired) != placeholderTokenSequence(normalized)) {
                append(" afterRepairNames=")
                append(placeholderTokenCounts(repaired).keys.sorted().joinToString(prefix = "[", postfix = "]"))
            }
        }
    }

    // Replaces "#N#"-style markers left in the translation with the source placeholders, by position.
    private fun repairLeakedNumericSentinels(sourceText: String, translatedText: String): String? {
        val sourcePlaceholders = placeholderRegex.findAll(sourceText).map { it.value }.toList()
        if (sourcePlaceholders.isEmpty()) return null

        // Sentinels are matched to source placeholders by order of appearance, not by the number
        // inside. For source "{a} and {b}", "#2# y #1#" becomes "{a} y {b}".
        val matches = numericSentinelRegex.findAll(translatedText).toList()
        // A count mismatch returns null, and the caller then keeps the text unchanged.
        if (matches.size != sourcePlaceholders.size) return null

        return buildString(translatedText.length) {
            var cursor = 0
            matches.forEachIndexed { index, match ->
                append(translatedText.substring(cursor, match.range.first))
                append(sourcePlaceholders[index])
                // range.last is inclusive, hence the +1 for the next copy start.
                cursor = match.range.last + 1
            }
            append(translatedText.substring(cursor))
        }
    }

    private fun renamePlaceholdersToMatchSource(sourceText: String, translatedText: String): String {
        val sourcePlaceholders = placeholderRegex.findAll(sourceText).map { it.value }.toList()
        if (sourcePlaceholders.isEmpty()) return translatedText

        val translatedPlaceholders = placeholderRegex.findAll(translatedText).map { it.value }.toList()
        // Positional renaming needs equal counts; otherwise the text is left for the token check
        // to judge.
        if (translatedPlaceholders.size != sourcePlaceholders.size) return translatedText
        // A translation that already holds exactly the source placeholders keeps its own order.
        if (translatedPlaceholders.sorted() == sourcePlaceholders.sorted()) return translatedText

        // Each placeholder occurrence in the original translation is replaced in place, by position.
        var index = 0
        // For source "{name} {n}", the translation "{nom} {n}" becomes "{name} {n}". The check
        // above compares raw matches including spaces, so "{ n }" against source "{n}" is also
        // rewritten here.
        return placeholderRegex.replace(translatedText) { sourcePlaceholders[index++] }
    }

    private fun placeholderTokenSequence(text: String): List<String> {
        // Names are trimmed, and whitespace-only braces such as "{ }" are dropped, so they count
        // as no placeholder.
        return placeholderTokenRegex.findAll(text).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
    }

    private fun placeholderTokenCounts(text: String): Map<String, Int> = placeholderTokenSequence(text).groupingBy { it }.eachCount()
}
