/*
 * Gson-mapped row of the app GUI catalog JSON; the annotations bind its snake_case field names to
 * these properties.
 */
package com.prinotra.shared.localization

import com.google.gson.annotations.SerializedName

internal data class AppGuiCatalogEntry(
    @SerializedName("english_text")
    val englishText: String = "",
    @SerializedName("context_description")
    val contextDescription: String = "",
    @SerializedName("android_resource_id")
    val androidResourceId: String? = null,
    @SerializedName("domain_term_refs")
    val domainTermRefs: List<String> = emptyList()
)
