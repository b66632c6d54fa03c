/*
 * Gives Gson the LegacyStoredLanguage list type, which erasure would otherwise lose.
 */
package com.prinotra.app.data.language

import com.google.gson.reflect.TypeToken

internal class LegacyStoredLanguagesTypeToken :
    TypeToken<List<LanguageRepository.LegacyStoredLanguage>>()
