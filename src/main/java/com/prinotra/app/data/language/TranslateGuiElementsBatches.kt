package com.prinotra.app.data.language

import android.util.Log
import com.prinotra.app.data.language.TranslatorClient.GuiTranslationBatchProgress
import com.prinotra.app.data.language.TranslatorClient.TranslatableGuiElement
import com.prinotra.app.data.language.TranslatorClient.TranslationResult
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import java.io.IOException

/**
 * Processes each key sequentially. Keys already backed by a framework Android string
 * are resolved first. The remaining keys go to the translator service in sequential
 * chunks of one key each.
 *
 * Keys of a chunk that cannot be translated are left pending instead of blocking every
 * other key.
 *
 * @param elements Complete extracted set (framework-resolved keys still count toward progress)
 * @param targetLanguageCode Target language code; normalized first, a blank result is rejected
 * @param onProgress Called after framework mappings exist, then after each remote chunk
 */
internal suspend fun TranslatorClient.translateGuiElementsBatches(
    elements: List<TranslatableGuiElement>,
    targetLanguageCode: String,
    onProgress: suspend (GuiTranslationBatchProgress) -> Unit
): TranslationResult {
    // An empty input returns an empty result before the version block or language checks run, so
    // it never throws.
    if (elements.isEmpty()) return TranslationResult()
    // The version is already known to be incompatible: refuse to fan out the
    // full key set into doomed calls.
    if (TranslatorApiVersionHolder.isRemoteTranslationBlocked()) {
        throw IOException("Translation service version incompatible.")
    }

    val normalizedTargetLanguageCode = normalizeCatalogLanguageTag(targetLanguageCode)
    if (normalizedTargetLanguageCode.isBlank()) {
        throw IOException("Target language code is required for translation.")
    }

    // Resolve keys that reuse a system-localized Android string before translator fallback.
    val validElements = elements.filter { it.key.isNotBlank() }
    val frameworkTranslations = resolveFrameworkMappedTranslations(
        targetLanguageCode = normalizedTargetLanguageCode,
        elements = validElements
    )
    // Keys resolved from framework strings are never sent to the translator, so each key is
    // fetched remotely at most once.
    val remoteElements = validElements.filter { it.key !in frameworkTranslations }

    // This counts elements that carry a resource id, so it can exceed the number actually
    // resolved. The log shows both numbers.
    val mappedCount = validElements.count { !it.androidResourceId.isNullOrBlank() }
    if (mappedCount > 0) {
        Log.d(
            "TranslatorClient",
            "Framework string reuse target=$normalizedTargetLanguageCode mapped=$mappedCount resolved=${frameworkTranslations.size} translatorRequests=${remoteElements.size}"
        )
    }

    // Framework entries are tagged "seed". A later remote result for the same key would overwrite
    // both maps via putAll.
    val mergedTranslations = frameworkTranslations.toMutableMap()
    val mergedSources = frameworkTranslations.keys
        .associateWith { "seed" }
        .toMutableMap()

    val totalKeys = validElements.size
    var resolvedKeys = frameworkTranslations.size
    var offlineChunks = false
    if (totalKeys > 0) {
        // The first progress call reports framework-only coverage. It is skipped when no valid
        // keys remain.
        onProgress(
            GuiTranslationBatchProgress(
                completedCount = resolvedKeys,
                totalCount = totalKeys,
                translationsByKey = mergedTranslations.toMap()
            )
        )
    }

    // chunked(1) sends one key per request in input order. A failure therefore affects only that
    // key.
    remoteElements.chunked(1).forEach { chunk ->
        val chunkResult = translateChunkWithHostFailover(normalizedTargetLanguageCode, chunk)

        if (chunkResult == null) {
            // Leave these keys pending and keep pulling the remaining chunks.
            offlineChunks = true
            Log.w(
                "TranslatorClient",
                "Chunk translation unavailable; leaving ${chunk.size} key(s) pending and continuing. target=$normalizedTargetLanguageCode keys=${chunk.joinToString { it.key }}"
            )
            // Failed keys still advance resolvedKeys so progress reaches totalKeys. Their
            // translations are simply absent from the map.
            resolvedKeys += chunk.size
            onProgress(
                GuiTranslationBatchProgress(
                    completedCount = resolvedKeys,
                    totalCount = totalKeys,
                    translationsByKey = mergedTranslations.toMap()
                )
            )
            return@forEach
        }

        mergedTranslations.putAll(chunkResult.translationsByKey)
        mergedSources.putAll(chunkResult.sourceTypeByKey)

        resolvedKeys += chunk.size
        onProgress(
            GuiTranslationBatchProgress(
                completedCount = resolvedKeys,
                totalCount = totalKeys,
                translationsByKey = mergedTranslations.toMap()
            )
        )
    }

    // The pending flag is true if at least one chunk returned null.
    return TranslationResult(
        translationsByKey = mergedTranslations,
        sourceTypeByKey = mergedSources,
        hadChunkFailures = offlineChunks
    )
}
