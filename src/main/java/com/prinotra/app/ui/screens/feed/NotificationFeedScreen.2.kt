/*
 * Both functions store the feed's current filter as a saved preset and then align screen state
 * with what was written. The DAO write runs on the IO dispatcher. Back on the launching scope, the
 * code records the name in the selection stats store, bumps the stats version counter, makes the
 * returned id the opened preset, sets the name field and keeps a snapshot renamed to the saved
 * name, then shows a toast. The copy path picks an unused name before launching. The plain save
 * path targets the opened preset, else a preset with the same name, and stops with a toast when
 * the returned id is not positive.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Saves the current filter as a new preset, appending " (n)" to the typed name until it is unused.
private fun notificationFeedScreenExecuteSaveCopyFilterPreset(savedFilterPresetByName: Map<String, FeedFilterWithRelations>, scope: CoroutineScope, filterPresetName: MutableState<String>, textOrBlocks: MutableState<List<TextOrBlockState>>, selectionStatsStore: FeedFilterSelectionStatsStore, currentFilterSnapshot: FeedFilterSnapshot, context: Context, resolveText: (String, String) -> String, notificationDao: NotificationDao, extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>, stateOrBlocks: MutableState<List<StateOrBlockState>>, selectionStatsVersion: MutableState<Int>, openedStoredFilterPresetId: MutableState<Long?>, openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot>) {
    // Trimming happens before the collision check, so "  Work " and "Work" count as the same name.
    val trimmedName = notificationFeedScreenLambda22(filterPresetName).trim()
    if (trimmedName.isBlank()) {
        return
    }
    val baseName = trimmedName
    var candidateName = baseName
    // Numbering starts at 2, so the first copy of "Work" becomes "Work (2)", then "Work (3)" if
    // that is also taken; names are checked only against the map passed in.
    var i = 2
    while (savedFilterPresetByName.containsKey(candidateName)) {
        candidateName = baseName + " (" + i + ")"
        i++
    }
    // Text blocks are converted before launch, so the coroutine writes them as they were when the
    // copy was requested; the extended and state block holders are passed along as they are.
    val persistedTextFilters = buildPersistedTextFilters(notificationFeedScreenLambda10(textOrBlocks))
    scope.launch {
        val persistedId: Long =
            withContext(Dispatchers.IO) { persistedIdOfCopy(notificationDao, candidateName, persistedTextFilters, extendedOrBlocks, stateOrBlocks) }
        // Stats and screen state change only after the IO write has returned an id.
        selectionStatsStore.recordSelection(candidateName)
        notificationFeedScreenLambda9(
            selectionStatsVersion,
            notificationFeedScreenLambda8(selectionStatsVersion) + 1
        )
        notificationFeedScreenLambda39(openedStoredFilterPresetId, persistedId)
        notificationFeedScreenLambda23(filterPresetName, candidateName)
        // The snapshot comes from the caller's captured filter with only the name replaced, so it
        // describes what was just stored under candidateName.
        notificationFeedScreenLambda36(openedStoredFilterSnapshot, currentFilterSnapshot.copy(name = candidateName))
        Toast.makeText(
            context,
            formatLocalizedTemplate(
                resolveText("app.feed.toast.saved_copy_template", "Saved copy: {name}"),
                mapOf("name" to candidateName)
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}

// Saves the current filter under the typed name, overwriting the opened preset when there is one.
fun notificationFeedScreenExecuteSaveFilterPreset(isSystemFilter: Boolean, context: Context, resolveText: (String, String) -> String, scope: CoroutineScope, savedFilterPresetByName: Map<String, FeedFilterWithRelations>, selectionStatsStore: FeedFilterSelectionStatsStore, currentFilterSnapshot: FeedFilterSnapshot, openedStoredFilterPresetId: MutableState<Long?>, savedFilterPresets: State<List<FeedFilterWithRelations>>, textOrBlocks: MutableState<List<TextOrBlockState>>, notificationDao: NotificationDao, extendedOrBlocks: MutableState<List<ExtendedOrBlockState>>, stateOrBlocks: MutableState<List<StateOrBlockState>>, selectionStatsVersion: MutableState<Int>, filterPresetName: MutableState<String>, openedStoredFilterSnapshot: MutableState<FeedFilterSnapshot>, name: String) {
    // The name comes from the argument, not from filterPresetName, which is overwritten with it
    // after a successful save.
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) {
        return
    }
    // A system filter is rejected before any coroutine or write starts.
    if (isSystemFilter) {
        Toast.makeText(
            context,
            resolveText(
                "app.feed.toast.system_filter_locked",
                "System filter cannot be modified."
            ),
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    scope.launch {
        val openedPresetId = notificationFeedScreenLambda38(openedStoredFilterPresetId)
        val existingPreset = savedFilterPresetByName[trimmedName]
        var previousName: String? = null
        // Priority: the opened preset id wins; otherwise an existing preset with exactly this
        // name, e.g. "Work" with id 7, is overwritten; otherwise 0L is passed.
        val targetId: Long = openedPresetId ?: existingPreset?.id ?: 0L
        if (openedPresetId != null) {
            // The old name is looked up in the current list so a rename can be detected; if the
            // opened id is not in the list it stays null.
            previousName = notificationFeedScreenLambda70(savedFilterPresets).firstOrNull { it.id == openedPresetId }?.name
        }
        val persistedTextFilters = buildPersistedTextFilters(notificationFeedScreenLambda10(textOrBlocks))
        val persistedId: Long = withContext(Dispatchers.IO) {
            persistedIdOfPreset(
                targetId,
                trimmedName,
                notificationDao,
                persistedTextFilters,
                extendedOrBlocks,
                stateOrBlocks
            )
        }
        // A non-positive id shows the same locked-filter message and leaves every state holder
        // unchanged.
        if (persistedId <= 0L) {
            Toast.makeText(
                context,
                resolveText(
                    "app.feed.toast.system_filter_locked",
                    "System filter cannot be modified."
                ),
                Toast.LENGTH_SHORT
            ).show()
            return@launch
        }
        // Renaming opened "Work" to "Home" drops "Work" from the stats; the comparison is
        // case-sensitive, so "work" to "Work" also counts as a rename.
        if (previousName != null && previousName.equals(trimmedName).not()) {
            selectionStatsStore.removeFilterName(previousName)
        }
        selectionStatsStore.recordSelection(trimmedName)
        notificationFeedScreenLambda9(
            selectionStatsVersion,
            notificationFeedScreenLambda8(selectionStatsVersion) + 1
        )
        // Storing the returned id makes later saves overwrite this preset even when it was newly
        // created with id 0L.
        notificationFeedScreenLambda39(openedStoredFilterPresetId, persistedId)
        notificationFeedScreenLambda23(filterPresetName, trimmedName)
        notificationFeedScreenLambda36(openedStoredFilterSnapshot, currentFilterSnapshot.copy(name = trimmedName))
        Toast.makeText(
            context,
            formatLocalizedTemplate(
                resolveText("app.feed.toast.saved_filter_template", "Saved filter: {name}"),
                mapOf("name" to trimmedName)
            ),
            Toast.LENGTH_SHORT
        ).show()
    }
}
