/*
 * Holds one notification's id and matchable fields; only id, packageName and actionLabels are
 * non-null.
 */
package com.prinotra.app.ui.screens.feed

internal data class AutoFilterCandidate(
    val id: Long,
    val packageName: String,
    val title: String?,
    val text: String?,
    val category: String?,
    val priority: Int?,
    val deviceId: String?,
    val channelId: String?,
    val actionLabels: List<String>,
)
