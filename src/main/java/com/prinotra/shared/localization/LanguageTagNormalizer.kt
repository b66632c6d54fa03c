/*
 * Normalizes language tags by trimming them, turning underscores into hyphens and lowercasing
 * them. Catalog tags map Chinese region variants to "zh-hans" or "zh-hant", and other tags reduce
 * to a base language plus an optional script subtag, with legacy codes replaced.
 * providerSupportsTargetTag compares a catalog-normalized target against the provider's tags,
 * falling back to the base language and then to plain "zh".
 */
package com.prinotra.shared.localization

import java.util.Locale

private const val BASE_SOURCE_LANGUAGE = "en"

private val LANGUAGE_TAG_ALIASES = mapOf(
    "iw" to "he",
    "in" to "id",
    "ji" to "yi"
)

private const val SCRIPT_SUBTAG_LENGTH = 4

fun normalizeLanguageTag(tag: String): String = tag.trim().replace('_', '-').lowercase(Locale.ROOT)

/**
 * For example, "zh_TW" gives "zh-hant" and "pt_BR" gives "pt". A tag whose first subtag has
 * non-letters, such as "123", keeps its plain normalized form through ifBlank.
 */
fun normalizeCatalogLanguageTag(rawTag: String): String {
    val tag = normalizeLanguageTag(rawTag)
    return when (tag) {
        "zh-cn", "zh-sg", "zh" -> "zh-hans"
        "zh-tw", "zh-hk", "zh-mo" -> "zh-hant"
        else -> canonicalizeLanguageTagForTranslation(rawTag).ifBlank { tag }
    }
}

/**
 * providerTags are compared as given, so they must already be lowercase and hyphenated.
 */
fun providerSupportsTargetTag(providerTags: Set<String>, targetTag: String): Boolean {
    val target = normalizeCatalogLanguageTag(targetTag)
    if (target in providerTags) return true

    val base = target.substringBefore('-')
    if (base in providerTags) return true

    // Any Chinese target, such as "zh-hant", is accepted by a provider that lists only "zh".
    return target.startsWith("zh") && "zh" in providerTags
}

fun canonicalizeLanguageTagForTranslation(languageTag: String): String {
    val rawTags = languageTag.trim()
        .replace('_', '-')
        .split('-')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    if (rawTags.isEmpty()) return ""

    val base = rawTags.first()
    if (!base.all(Char::isLetter)) return ""

    val normalizedBase = LANGUAGE_TAG_ALIASES[base.lowercase(Locale.ROOT)] ?: base.lowercase(Locale.ROOT)
    // A bare "zh" gives an empty result because it carries no script to choose between.
    if (normalizedBase == "zh" && rawTags.size == 1) return ""

    // The region is dropped. For example, "sr_Latn_RS" gives "sr-latn".
    val script = rawTags.drop(1).firstOrNull { subtag ->
        subtag.length == SCRIPT_SUBTAG_LENGTH && subtag.all(Char::isLetter)
    }?.lowercase(Locale.ROOT)

    return if (script == null) normalizedBase else "$normalizedBase-$script"
}

/**
 * Only a tag equal to "en", ignoring case, is excluded, so "en-US" still counts as installable.
 */
fun isInstallableSourceLanguage(tag: String): Boolean = !tag.equals(BASE_SOURCE_LANGUAGE, ignoreCase = true)
