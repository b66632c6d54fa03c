/*
 * Keeps notification-behavior settings in a private SharedPreferences file and exposes each one as
 * a read/write property plus a Flow that emits again when it changes. Each observe function first
 * sends the current value, then registers a change listener filtered on its own key, re-reads
 * through the property getter, and unregisters when collection ends; distinctUntilChanged drops
 * repeated values. Enum settings are stored as their storageValue strings, while the rule list is
 * stored as Gson JSON and renumbered by list position on both read and write. Writes use apply(),
 * so getters see the new value at once while the disk write happens later.
 */
package com.prinotra.app.preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class BehaviorPreferenceProvider(
    context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A missing key falls back to the default's storageValue, so fromStorage always receives a
     * string from a known default when nothing was saved.
     */
    var thisDeviceBehavior: ThisDeviceNotificationBehavior
        get() = ThisDeviceNotificationBehavior.fromStorage(
            prefs.getString(KEY_THIS_DEVICE_BEHAVIOR, DEFAULT_THIS_DEVICE_BEHAVIOR.storageValue)
        )
        set(value) {
            prefs.edit().putString(KEY_THIS_DEVICE_BEHAVIOR, value.storageValue).apply()
        }

    fun observeThisDeviceBehavior(): Flow<ThisDeviceNotificationBehavior> = callbackFlow {
        // Sending the current value first means a new collector gets a value without waiting for a
        // change.
        trySend(thisDeviceBehavior)

        // The listener fires for every key in this preferences file, so the key check stops
        // changes to other settings from causing re-reads. The awaitClose lambda keeps a reference
        // to the listener for as long as the flow is active.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_THIS_DEVICE_BEHAVIOR) {
                trySend(thisDeviceBehavior)
            }
        }

        prefs.registerOnSharedPreferenceChangeListener(listener)
        // awaitClose suspends until the collector cancels, and only then removes the listener.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    var externalBehavior: ExternalNotificationBehavior
        get() = ExternalNotificationBehavior.fromStorage(
            prefs.getString(KEY_EXTERNAL_BEHAVIOR, DEFAULT_EXTERNAL_BEHAVIOR.storageValue)
        )
        set(value) {
            prefs.edit().putString(KEY_EXTERNAL_BEHAVIOR, value.storageValue).apply()
        }

    fun observeExternalBehavior(): Flow<ExternalNotificationBehavior> = callbackFlow {
        trySend(externalBehavior)

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_EXTERNAL_BEHAVIOR) {
                trySend(externalBehavior)
            }
        }

        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /**
     * Unlike the two behavior settings, no default is applied here. A missing key, or a stored
     * string that matches no entry, reads as null, and DEFAULT_THIS_DEVICE_REPOST_PRIORITY is not
     * consulted.
     */
    var thisDeviceRepostPriority: RepostNotificationPriority?
        get() {
            val value = prefs.getString(KEY_THIS_DEVICE_REPOST_PRIORITY, null)
            return RepostNotificationPriority.entries.firstOrNull { it.storageValue == value }
        }
        set(value) {
            prefs.edit().apply {
                // Setting null removes the key instead of storing a placeholder, so a later read
                // returns null again.
                if (value == null) remove(KEY_THIS_DEVICE_REPOST_PRIORITY)
                else putString(KEY_THIS_DEVICE_REPOST_PRIORITY, value.storageValue)
            }.apply()
        }

    fun observeThisDeviceRepostPriority(): Flow<RepostNotificationPriority?> = callbackFlow {
        trySend(thisDeviceRepostPriority)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_THIS_DEVICE_REPOST_PRIORITY) trySend(thisDeviceRepostPriority)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /**
     * This follows the same null rules as thisDeviceRepostPriority: a missing or unmatched value
     * reads as null, and DEFAULT_EXTERNAL_REPOST_PRIORITY is not used.
     */
    var externalRepostPriority: RepostNotificationPriority?
        get() {
            val value = prefs.getString(KEY_EXTERNAL_REPOST_PRIORITY, null)
            return RepostNotificationPriority.entries.firstOrNull { it.storageValue == value }
        }
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(KEY_EXTERNAL_REPOST_PRIORITY)
                else putString(KEY_EXTERNAL_REPOST_PRIORITY, value.storageValue)
            }.apply()
        }

    fun observeExternalRepostPriority(): Flow<RepostNotificationPriority?> = callbackFlow {
        trySend(externalRepostPriority)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_EXTERNAL_REPOST_PRIORITY) trySend(externalRepostPriority)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    var specificBehaviorRules: List<SpecificBehaviorRule>
        get() {
            // orEmpty turns a missing key into an empty string, which the isBlank check then turns
            // into an empty list.
            val json = prefs.getString(KEY_SPECIFIC_BEHAVIOR_RULES, null).orEmpty()
            if (json.isBlank()) return emptyList()

            val type = object : TypeToken<List<SpecificBehaviorRule>>() {}.type
            // Malformed JSON throws inside runCatching and becomes null. A null result from Gson
            // also ends up as an empty list through orEmpty.
            val parsed = runCatching {
                gson.fromJson<List<SpecificBehaviorRule>>(json, type)
            }.getOrNull().orEmpty()

            // Normalizing on read as well makes the order fields match list positions even when
            // stored data has gaps or duplicates.
            return normalizeSpecificBehaviorRules(parsed)
        }
        set(value) {
            // For example, rules saved with order 5, 2, 9 in that list sequence are stored as 0,
            // 1, 2. The list position decides, not the previous order values.
            val normalized = normalizeSpecificBehaviorRules(value)
            prefs.edit()
                .putString(KEY_SPECIFIC_BEHAVIOR_RULES, gson.toJson(normalized))
                .apply()
        }

    fun observeSpecificBehaviorRules(): Flow<List<SpecificBehaviorRule>> = callbackFlow {
        trySend(specificBehaviorRules)

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_SPECIFIC_BEHAVIOR_RULES) {
                trySend(specificBehaviorRules)
            }
        }

        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    // Each rule's position in the list becomes its stored index.
    private fun normalizeSpecificBehaviorRules(
        rules: List<SpecificBehaviorRule>
    ): List<SpecificBehaviorRule> {
        // copy creates new rule objects, so the caller's list elements are not modified.
        return rules.mapIndexed { index, rule ->
            rule.copy(order = index)
        }
    }

    companion object {
        /**
         * Changing these strings points the provider at a different file or key, so values saved
         * earlier would no longer be found.
         */
        private const val PREFS_NAME = "com.prinotra.app.behavior"
        private const val KEY_THIS_DEVICE_BEHAVIOR = "this_device_behavior"
        private const val KEY_EXTERNAL_BEHAVIOR = "external_behavior"
        private const val KEY_THIS_DEVICE_REPOST_PRIORITY = "this_device_repost_priority"
        private const val KEY_EXTERNAL_REPOST_PRIORITY = "external_repost_priority"
        private const val KEY_SPECIFIC_BEHAVIOR_RULES = "specific_behavior_rules"

        val DEFAULT_THIS_DEVICE_BEHAVIOR = ThisDeviceNotificationBehavior.STORE
        val DEFAULT_EXTERNAL_BEHAVIOR = ExternalNotificationBehavior.RECEIVE
        /**
         * The getters in this class do not read the two repost defaults.
         */
        val DEFAULT_THIS_DEVICE_REPOST_PRIORITY = RepostNotificationPriority.DEFAULT
        val DEFAULT_EXTERNAL_REPOST_PRIORITY = RepostNotificationPriority.DEFAULT
    }
}
