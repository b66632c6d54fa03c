/*
 * Keeps a label-to-PendingIntent map for each notification key and publishes the current set of
 * keys as a StateFlow, so observers can react when entries are added or removed. Every member is
 * synchronized on the object, which keeps map updates and the published key snapshot consistent
 * across threads.
 */
package com.prinotra.app.background.listeners.notificationfeed

import android.app.PendingIntent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory registry as a temp storage for PendingIntents of live notifications,
 * keyed by notification key and action label.
 */
object NotificationActionRegistry {
    private val store = mutableMapOf<String, Map<String, PendingIntent>>()

    private val _activeKeys = MutableStateFlow<Set<String>>(emptySet())
    val activeKeysFlow: StateFlow<Set<String>> = _activeKeys.asStateFlow()

    @Synchronized
    fun put(sbnKey: String, actions: List<Pair<String, PendingIntent>>) {
        // A later action with the same label overrides an earlier one, and an empty list still
        // registers the key with no actions.
        val map = actions.associate { (label, pi) -> label to pi }
        store[sbnKey] = map
        // A fresh copy is published so the flow's value is never a live view of the mutable map's
        // keys.
        _activeKeys.value = store.keys.toSet()
    }

    @Synchronized
    fun remove(sbnKey: String) {
        store.remove(sbnKey)
        _activeKeys.value = store.keys.toSet()
    }

    @Synchronized
    fun get(sbnKey: String, actionLabel: String): PendingIntent? = store[sbnKey]?.get(actionLabel)

    @Synchronized
    fun contains(sbnKey: String): Boolean = store.containsKey(sbnKey)
}
