/*
 * Connects the app to a remote translation service and to Android's own localized framework
 * strings. Each public suspend entry point moves its work onto Dispatchers.IO. The language
 * catalog is fetched with an unauthenticated GET, trying the primary host and then the fallback
 * host, and is then narrowed to locales the device can show. Translation, invalidation and
 * user-variant calls use authorized requests: a bearer token comes from deviceAuth per host, and
 * one retry with a fresh token follows a 401. All calls share one OkHttpClient and one Gson
 * instance, and deviceAuth keeps its token state per host.
 */
package com.prinotra.app.data.language

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.google.gson.Gson
import com.prinotra.app.config.AppProperties
import com.prinotra.shared.localization.normalizeCatalogLanguageTag
import com.prinotra.shared.translation.TemplatePlaceholderSupport
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

class TranslatorClient(context: Context) {
    /**
     * One string to translate: a unique key, context text sent to the service, the English source,
     * and an optional android:string resource name used for framework lookup.
     */
    data class TranslatableGuiElement(
        val key: String,
        val contextDescription: String,
        val englishText: String,
        val androidResourceId: String? = null,
    )

    data class GuiTranslationBatchProgress(
        val completedCount: Int,
        val totalCount: Int,
        val translationsByKey: Map<String, String>,
    )

    /**
     * Result of translating one or more elements; the maps are keyed by element key, and a missing
     * key means no usable translation came back.
     */
    data class TranslationResult(
        val translationsByKey: Map<String, String> = emptyMap(),
        val sourceTypeByKey: Map<String, String> = emptyMap(),
        val hadChunkFailures: Boolean = false,
    )

    /**
     * Resources, asset locales and per-language configuration contexts all come from this
     * application context rather than from the context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Connect timeout is 10 s and read timeout 15 s; deviceAuth reuses this client, so token
     * requests get the same limits.
     */
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    internal val gson = Gson()
    /**
     * Holds the access tokens that executeProtectedRequest obtains and drops for each host.
     */
    private val deviceAuth = TranslatorDeviceAuth(appContext, httpClient, gson)

    suspend fun getAvailableLanguages(): List<AvailableLanguage> =
        withContext(Dispatchers.IO) {
            // This check runs before any network call, so a blocked client fails at once without
            // contacting either host.
            if (TranslatorApiVersionHolder.isRemoteTranslationBlocked()) {
                throw IOException("Translation service version incompatible.")
            }
            (
                fetchLanguagesFrom(AppProperties.Translator.PRIMARY_HOST)
                    ?: fetchLanguagesFrom(AppProperties.Translator.FALLBACK_HOST)
                    ?: throw IOException("Translation service unavailable on both hosts.")
            ).let(::buildInstallableLanguageIntersection)
        }

    suspend fun translateGuiElements(
        targetLanguageCode: String,
        elements: List<TranslatableGuiElement>,
        onProgress: suspend (GuiTranslationBatchProgress) -> Unit = {},
    ): TranslationResult =
        withContext(Dispatchers.IO) {
            translateGuiElementsBatches(elements = elements, targetLanguageCode = targetLanguageCode, onProgress = onProgress)
        }

    suspend fun invalidateRejectedTranslations(
        rejected: List<RejectedMachineTranslation>,
        reason: String = "Client rejected translation.",
    ) {
        withContext(Dispatchers.IO) {
            invalidateRejectedTranslationsByLanguage(rejected, reason)
        }
    }

    suspend fun invalidateRejectedTranslations(
        targetLanguageCode: String,
        elements: List<TranslatableGuiElement>,
        reason: String = "Client rejected translation.",
    ) {
        withContext(Dispatchers.IO) {
            invalidateTranslatableElements(
                elements = elements,
                targetLanguageCode = targetLanguageCode,
                reason = reason,
            )
        }
    }

    suspend fun reportUserVariant(
        deviceId: String,
        targetLanguageCode: String,
        key: String,
        contextDescription: String,
        englishText: String,
        translatedText: String,
    ) {
        withContext(Dispatchers.IO) {
            reportUserVariantToHosts(
                targetLanguageCode = targetLanguageCode,
                deviceId = deviceId,
                key = key,
                contextDescription = contextDescription,
                englishText = englishText,
                translatedText = translatedText,
            )
        }
    }

    private fun byteArrayRequestBody(bodyBytes: ByteArray): RequestBody {
        return bodyBytes.toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    /**
     * Returns true whenever the protected request produced a body, including an empty one; the
     * body itself is discarded.
     */
    private fun executeProtectedPost(
        host: String,
        pathSuffix: String,
        bodyBytes: ByteArray,
        operationLabel: String,
    ): Boolean =
        executeProtectedRequest(
            host = host,
            pathSuffix = pathSuffix,
            operationLabel = operationLabel,
            method = ProtectedHttpMethod.POST,
            bodyBytes = bodyBytes,
        ) != null

    // Sends an authorized request; on 401 the cached token is dropped and the request is retried once.
    private fun executeProtectedRequest(
        host: String,
        pathSuffix: String,
        operationLabel: String,
        method: ProtectedHttpMethod,
        bodyBytes: ByteArray? = null,
    ): String? {
        // A missing token ends the call before any HTTP request is made.
        val token = deviceAuth.obtainAccessToken(host)
        if (token.isNullOrBlank()) {
            Log.w(TAG, "$operationLabel auth token unavailable host=$host")
            return null
        }
        val response = sendProtectedRequest(host, pathSuffix, token, method, bodyBytes, operationLabel)
        if (response.isSuccessful) return response.body
        // Only 401 triggers a retry; other error statuses and transport failures (httpStatus null)
        // return null at once.
        if (response.httpStatus != HTTP_STATUS_UNAUTHORIZED) return null
        // The cached token must be dropped first, or obtainAccessToken could hand back the same
        // rejected token.
        deviceAuth.invalidateCachedToken(host)
        val refreshedToken = deviceAuth.obtainAccessToken(host)
        if (refreshedToken.isNullOrBlank()) {
            Log.w(TAG, "$operationLabel auth refresh failed host=$host")
            return null
        }
        // The retry resends the same body bytes; a second failure of any kind, including another
        // 401, returns null.
        val retryResponse = sendProtectedRequest(host, pathSuffix, refreshedToken, method, bodyBytes, operationLabel)
        return if (retryResponse.isSuccessful) retryResponse.body else null
    }

    private fun sendProtectedRequest(
        host: String,
        pathSuffix: String,
        token: String,
        method: ProtectedHttpMethod,
        bodyBytes: ByteArray?,
        operationLabel: String,
    ): ProtectedRequestResult {
        return try {
            val builder =
                TranslatorApiVersionSupport.applyRequestHeaders(
                    Request.Builder()
                        .url("https://$host/api/${AppProperties.Shared.Api.Translator.PATH_PREFIX}$pathSuffix")
                        .header("Authorization", "Bearer $token"),
                )
            when (method) {
                ProtectedHttpMethod.GET -> builder.get()
                // A POST without bytes throws here, inside the try, so it ends up as a logged
                // failed result rather than escaping the method.
                ProtectedHttpMethod.POST -> builder.post(byteArrayRequestBody(bodyBytes ?: throw IllegalArgumentException("POST protected request requires a body")))
            }
            // use closes the response. The body is read in full before the status is checked, so
            // error bodies can be logged (first 200 characters) and passed to observeResponse.
            httpClient.newCall(builder.build()).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                // Every received status, including failures, is reported to the version support
                // object.
                TranslatorApiVersionSupport.observeResponse(response.code, responseBody)
                if (!response.isSuccessful) {
                    Log.w(TAG, "$operationLabel failed host=$host status=${response.code} body=${responseBody.take(200)}")
                }
                ProtectedRequestResult(
                    isSuccessful = response.isSuccessful,
                    httpStatus = response.code,
                    body = responseBody,
                )
            }
        } catch (error: Exception) {
            Log.w(TAG, "$operationLabel failed on host=$host", error)
            // A null status tells the caller that no HTTP response was received, which rules out
            // the 401 retry path.
            ProtectedRequestResult(isSuccessful = false, httpStatus = null, body = "")
        }
    }

    private fun readBodyBytes(requestBody: RequestBody): ByteArray? =
        try {
            // Writes the RequestBody into an okio Buffer to get plain bytes, so the retry in
            // executeProtectedRequest can build a fresh body from the same bytes.
            Buffer().also(requestBody::writeTo).readByteArray()
        } catch (error: Exception) {
            Log.w(TAG, "Failed to serialize protected request body", error)
            null
        }

    internal fun invalidateFromHost(
        host: String,
        requestBody: RequestBody,
    ): Boolean {
        // Returns false if the body cannot be serialized or if the protected POST to this host
        // fails.
        val bodyBytes = readBodyBytes(requestBody) ?: return false
        return executeProtectedPost(
            host = host,
            pathSuffix = "/translation/invalidate",
            bodyBytes = bodyBytes,
            operationLabel = "Translation invalidation",
        )
    }

    internal fun reportUserVariantFromHost(
        host: String,
        requestBody: RequestBody,
    ): Boolean {
        // Same flow as invalidateFromHost, but posts to the user-variant endpoint.
        val bodyBytes = readBodyBytes(requestBody) ?: return false
        return executeProtectedPost(
            host = host,
            pathSuffix = "/translation/user-variant",
            bodyBytes = bodyBytes,
            operationLabel = "User variant report",
        )
    }

    // Tries the primary host, then the fallback host, pausing one second between attempts.
    internal suspend fun translateChunkWithHostFailover(
        targetLanguageCode: String,
        chunk: List<TranslatableGuiElement>,
    ): TranslationResult? {
        // With 6 attempts, each trying primary then fallback, a chunk can cost up to 12 translate
        // calls and 5 one-second pauses before null is returned.
        repeat(TRANSLATION_MAX_ATTEMPTS) { attemptIndex ->
            translateChunkFromHost(AppProperties.Translator.PRIMARY_HOST, targetLanguageCode, chunk)?.let { return it }
            translateChunkFromHost(AppProperties.Translator.FALLBACK_HOST, targetLanguageCode, chunk)?.let { return it }
            // No pause after the last attempt, so a final failure returns immediately.
            if (attemptIndex < TRANSLATION_MAX_ATTEMPTS - 1) {
                delay(1_000L)
            }
        }
        return null
    }

    // Uses the Android framework's own localized strings for elements that map to an android:string resource.
    internal fun resolveFrameworkMappedTranslations(
        targetLanguageCode: String,
        elements: List<TranslatableGuiElement>,
    ): Map<String, String> {
        // An empty list skips creating a localized context.
        if (elements.isEmpty()) return emptyMap()
        val localizedContext = localizedContextForLanguage(targetLanguageCode)
        val translationsByKey = LinkedHashMap<String, String>()
        for (element in elements) {
            // Elements without a non-blank resource name are left for remote translation.
            val resourceIdentifier = element.androidResourceId?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            val resourceId = resolveAndroidStringResourceId(resourceIdentifier) ?: continue
            // getString failures and blank framework text are skipped rather than stored.
            val frameworkText =
                runCatching { localizedContext.getString(resourceId) }.getOrNull()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: continue
            // Framework text is kept only when the shared placeholder check accepts it against the
            // English text; otherwise the element stays untranslated here.
            if (TemplatePlaceholderSupport.hasMatchingPlaceholderTokens(element.englishText, frameworkText)) {
                translationsByKey[element.key] = frameworkText
            }
        }
        return translationsByKey
    }

    private fun localizedContextForLanguage(languageTag: String): Context {
        val locale = Locale.forLanguageTag(languageTag)
        // The configuration is copied, so the application context's own locale is left unchanged
        // and only the returned context uses the target language.
        val configuration = Configuration(appContext.resources.configuration)
        configuration.setLocale(locale)
        return appContext.createConfigurationContext(configuration)
    }

    private fun resolveAndroidStringResourceId(resourceIdentifier: String): Int? {
        // Accepts "@android:string/ok", "android:string/ok" or "ok"; each form reduces to "ok"
        // before lookup.
        val resourceName =
            resourceIdentifier.trim()
                .removePrefix("@android:string/")
                .removePrefix("android:string/")
                .trim()
        if (resourceName.isEmpty()) return null
        val resourceId = appContext.resources.getIdentifier(resourceName, "string", "android")
        // getIdentifier returns 0 when no such framework string exists, and that becomes null
        // here.
        return resourceId.takeIf { it != 0 }
    }

    private fun buildInstallableLanguageIntersection(
        remoteLanguages: List<RemoteLanguage>,
    ): List<AvailableLanguage> {
        // With no remote or no device languages there is nothing to intersect, so the result is
        // empty.
        if (remoteLanguages.isEmpty()) return emptyList()
        val androidFrameworkCodes = androidFrameworkCanonicalLanguageTags()
        if (androidFrameworkCodes.isEmpty()) return emptyList()
        // For codes that normalize alike, the first entry with a non-blank display name wins
        // through distinctBy.
        val displayNameByCanonicalCode =
            remoteLanguages.mapNotNull { remote ->
                val code = normalizeCatalogLanguageTag(remote.tag).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                code to remote.displayName.trim()
            }.filter { it.second.isNotEmpty() }
                .distinctBy { it.first }
                .toMap()
        // Among entries that normalize to the same code, the smallest non-null priority is kept:
        // priorities 3, null and 1 give 1, and all-null gives null.
        val backendPriorityByCanonicalCode =
            remoteLanguages.mapNotNull { remote ->
                val code = normalizeCatalogLanguageTag(remote.tag).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                code to remote.priority
            }.groupBy({ it.first }, { it.second })
                .mapValues { (_, priorities) -> priorities.filterNotNull().minOrNull() }
        // A code is offered only if it normalizes to non-blank, is not the source language, and is
        // among the device's locale codes; the set removes duplicates.
        val finalCodes =
            remoteLanguages.asSequence()
                .mapNotNull { remote -> remote.tag.takeIf { it.isNotBlank() } }
                .mapNotNull { rawTag -> normalizeCatalogLanguageTag(rawTag) }
                .mapNotNull { canonicalCode -> canonicalCode.takeIf { it.isNotBlank() } }
                .filterNot { canonicalCode -> canonicalCode in ORIGINAL_LANGUAGE_CANONICAL_CODES }
                .filter { canonicalCode -> canonicalCode in androidFrameworkCodes }
                .toSet()
        return finalCodes
            .map { canonicalCode ->
                AvailableLanguage(
                    code = canonicalCode,
                    displayName = resolveDisplayNameForCanonicalCode(canonicalCode, displayNameByCanonicalCode[canonicalCode]),
                    priority = backendPriorityByCanonicalCode[canonicalCode],
                )
            }
            .sortedWith(compareAvailableLanguagesByPriority())
            .also { normalizedFinal ->
                Log.d(
                    TAG,
                    "Available language filtering remote=${remoteLanguages.size} androidFramework=${androidFrameworkCodes.size} final=${normalizedFinal.size}",
                )
            }
    }

    // Prefers the locales bundled in the app's assets; falls back to every locale the JVM knows.
    private fun androidFrameworkCanonicalLanguageTags(): Set<String> {
        // Failure to read asset locales counts as none found, which leads to the JVM locale
        // fallback.
        val assetLocales = runCatching { appContext.resources.assets.locales.asList() }.getOrDefault(emptyList())
        val canonicalFromAssets =
            assetLocales.asSequence()
                .mapNotNull { localeTag -> normalizeCatalogLanguageTag(localeTag).takeIf { it.isNotBlank() } }
                .toSet()
        if (canonicalFromAssets.isNotEmpty()) return canonicalFromAssets
        return Locale.getAvailableLocales().asSequence()
            .mapNotNull { locale -> normalizeCatalogLanguageTag(locale.toLanguageTag()).takeIf { it.isNotBlank() } }
            .toSet()
    }

    /**
     * Prefers the English name from the JVM locale, for example "de" gives "German". Then it tries
     * the backend's name, and finally the upper-cased code.
     */
    private fun resolveDisplayNameForCanonicalCode(
        canonicalCode: String,
        providerDisplayName: String?,
    ): String {
        val locale = Locale.forLanguageTag(canonicalCode)
        if (locale.language.isNotBlank()) {
            val englishDisplayName = locale.getDisplayName(Locale.ENGLISH).trim()
            if (englishDisplayName.isNotEmpty()) return englishDisplayName
        }
        val providerName = providerDisplayName?.trim().orEmpty()
        if (providerName.isNotEmpty()) return providerName
        return canonicalCode.uppercase(Locale.ROOT)
    }

    /**
     * Returns null for HTTP failure, an unparseable or empty body, or any exception. A missing
     * languages array gives an empty list instead of null.
     */
    private fun fetchLanguagesFrom(host: String): List<RemoteLanguage>? {
        return try {
            val responseBody =
                executePublicGet(
                    host = host,
                    pathSuffix = "/translation/languages",
                    operationLabel = "Language catalog fetch",
                ) ?: return null
            val dto = gson.fromJson(responseBody, LanguagesResponseDto::class.java) ?: return null
            (dto.languages ?: emptyList()).map { language ->
                RemoteLanguage(
                    tag = language.tag,
                    displayName = language.displayName,
                    priority = language.priority,
                )
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Unauthenticated request: no token is fetched and a 401 is not retried.
     */
    private fun executePublicGet(
        host: String,
        pathSuffix: String,
        operationLabel: String,
    ): String? {
        return try {
            val request =
                TranslatorApiVersionSupport.applyRequestHeaders(
                    Request.Builder()
                        .url("https://$host/api/${AppProperties.Shared.Api.Translator.PATH_PREFIX}$pathSuffix"),
                ).get().build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                TranslatorApiVersionSupport.observeResponse(response.code, body)
                if (response.isSuccessful) {
                    body
                } else {
                    Log.w(TAG, "$operationLabel failed host=$host status=${response.code} body=${body.take(200)}")
                    null
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "$operationLabel failed on host=$host", error)
            null
        }
    }

    private fun translateChunkFromHost(
        host: String,
        targetLanguageCode: String,
        chunk: List<TranslatableGuiElement>,
    ): TranslationResult? {
        return try {
            // Each element's context is trimmed and its source text goes through
            // sourceTextForTranslation before serialization.
            val payload =
                gson.toJson(
                    TranslateDictionaryRequestDto(
                        sourceLanguageTag = BASE_SOURCE_LANGUAGE,
                        targetLanguageTag = targetLanguageCode,
                        applicationCode = AppProperties.Translator.APPLICATION_CODE,
                        items =
                            chunk.map { item ->
                                TranslateDictionaryItemRequestDto(
                                    key = item.key,
                                    context = item.contextDescription.trim(),
                                    baseTextEn = sourceTextForTranslation(item),
                                )
                            },
                    ),
                )
            val responseBody =
                executeProtectedRequest(
                    host = host,
                    pathSuffix = "/translation/translate",
                    operationLabel = "Translation chunk",
                    method = ProtectedHttpMethod.POST,
                    bodyBytes = payload.toByteArray(Charsets.UTF_8),
                ) ?: return null
            // Any parse error or exception from here on falls into the catch and returns null,
            // which makes the failover loop try the next host.
            val response = gson.fromJson(responseBody, TranslateDictionaryResponseDto::class.java)
            // Blank translations are left out of the map.
            val translationsByKey =
                response.items.mapNotNull { item ->
                    val translatedText = item.translatedText.trim()
                    translatedText.takeIf { it.isNotEmpty() }?.let { item.key to it }
                }.toMap()
            // Every key with a non-blank translation is tagged SOURCE_SEED.
            TranslationResult(
                translationsByKey = translationsByKey,
                sourceTypeByKey = translationsByKey.keys.associateWith { SOURCE_SEED },
                hadChunkFailures = false,
            )
        } catch (error: Exception) {
            // Exceptions are swallowed without logging; request-level failures were already logged
            // in sendProtectedRequest.
            null
        }
    }

    /**
     * The feed navigation key with text " feed " trims to "feed", which matches "Feed" ignoring
     * case, so "Activity feed" is sent instead. Any other key or text is sent trimmed.
     */
    internal fun sourceTextForTranslation(element: TranslatableGuiElement): String {
        val englishText = element.englishText.trim()
        return if (element.key == FEED_NAV_KEY && englishText.equals(FEED_BASE_TEXT, ignoreCase = true)) {
            FEED_TRANSLATION_SOURCE
        } else {
            englishText
        }
    }

    /**
     * Response shape of the language catalog endpoint; languages may be absent.
     */
    private data class LanguagesResponseDto(
        val languages: List<LanguageDto>? = null,
    )

    private data class LanguageDto(
        val tag: String,
        val displayName: String,
        val priority: Int? = null,
    )

    internal data class RemoteLanguage(
        val tag: String,
        val displayName: String,
        val priority: Int? = null,
    )

    private data class TranslateDictionaryRequestDto(
        val sourceLanguageTag: String,
        val targetLanguageTag: String,
        val applicationCode: String,
        val items: List<TranslateDictionaryItemRequestDto>,
    )

    private data class TranslateDictionaryItemRequestDto(
        val key: String,
        val context: String,
        val baseTextEn: String,
    )

    /**
     * Response shape of the translate endpoint; only items is read.
     */
    private data class TranslateDictionaryResponseDto(
        val provider: String,
        val items: List<TranslatedDictionaryItemDto>,
    )

    private data class TranslatedDictionaryItemDto(
        val key: String,
        val translatedText: String,
    )

    /**
     * Invalidation payload, built in the same shape as the translate request plus a reason.
     */
    internal data class InvalidateDictionaryRequestDto(
        val sourceLanguageTag: String,
        val targetLanguageTag: String,
        val applicationCode: String,
        val reason: String,
        val items: List<InvalidateDictionaryItemRequestDto>,
    )

    internal data class InvalidateDictionaryItemRequestDto(
        val key: String,
        val context: String,
        val baseTextEn: String,
    )

    /**
     * User-variant payload; it carries the device id and the user's own translated text for each
     * item.
     */
    internal data class ReportUserVariantRequestDto(
        val sourceLanguageTag: String,
        val targetLanguageTag: String,
        val applicationCode: String,
        val deviceId: String,
        val items: List<ReportUserVariantItemRequestDto>,
    )

    internal data class ReportUserVariantItemRequestDto(
        val key: String,
        val context: String,
        val baseTextEn: String,
        val translatedText: String,
    )

    /**
     * Outcome of one protected send; body is empty when no response arrived.
     */
    private data class ProtectedRequestResult(
        val isSuccessful: Boolean,
        val httpStatus: Int?,
        val body: String,
    )

    private enum class ProtectedHttpMethod {
        GET,
        POST,
    }
    companion object {
        private const val TAG = "TranslatorClient"
        private const val SOURCE_SEED = "seed"
        private const val FEED_NAV_KEY = "app.main.nav.feed.label"
        private const val FEED_BASE_TEXT = "Feed"
        private const val FEED_TRANSLATION_SOURCE = "Activity feed"
        private const val BASE_SOURCE_LANGUAGE = "en"
        private const val HTTP_STATUS_UNAUTHORIZED = 401
        /**
         * Chunk and attempt limits shared with the batch and failover logic.
         */
        private const val TRANSLATION_CHUNK_SIZE = 1
        private const val TRANSLATION_MAX_ATTEMPTS = 6
        /** Canonical codes of the source language; the app never installs them as packs. */
        private val ORIGINAL_LANGUAGE_CANONICAL_CODES = setOf("en")
    }
}
