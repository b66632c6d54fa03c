/*
 * Gives Gson the nested string-map type, which erasure would otherwise lose.
 */
package com.prinotra.app.data.language

import com.google.gson.reflect.TypeToken

internal class LegacyManualPacksTypeToken :
    TypeToken<Map<String, Map<String, String>>>()
