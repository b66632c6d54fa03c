/*
 * Carries the notification fields that specific behavior rules are evaluated against. The title,
 * text, category, priority, origin device and channel may be null, while action labels, key and
 * group flag default to empty or false.
 */
package com.prinotra.app.data.notifications.rules

data class SpecificBehaviorEvaluationInput(
    val packageName: String,
    val title: String?,
    val text: String?,
    val category: String?,
    val priority: Int?,
    val ongoing: Boolean,
    val origin: DeviceOrigin,
    val originDeviceId: String?,
    val appChannelId: String?,
    val actionLabels: List<String> = emptyList(),
    val notificationKey: String = "",
    val isGroup: Boolean = false,
)
