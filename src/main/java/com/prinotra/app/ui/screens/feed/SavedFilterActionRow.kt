/*
 * Renders a right-aligned row of three buttons for one saved filter, inside an animated-visibility
 * scope. Apply passes the filter name to the select callback. The middle button opens the linked
 * behavior when an id is present, otherwise it creates a behavior from the filter name. Delete
 * only writes the name into shared state, so confirming and deleting are left to whoever reads
 * that state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.ActionIconTint

@Composable
internal fun AnimatedVisibilityScope.SavedFilterActionRow(
    onSelectFilter: (String) -> Unit,
    filterName: String,
    linkedBehaviorId: String?,
    onOpenLinkedBehavior: (String) -> Unit,
    onCreateBehaviorFromFilter: (String) -> Unit,
    pendingDeleteName: MutableState<String?>,
    canDelete: Boolean,
    applyLabel: String,
    resolveText: (String, String) -> String,
) {
        // Action row: apply label, linked-behavior action, delete
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Each click lambda is remembered against the values it captures, so it is rebuilt
            // only when one of them changes.
            IconButton(
                onClick = remember(onSelectFilter, filterName) {
                    { onSelectFilter(filterName) }
                },
            ) {
                Text(applyLabel)
            }
            IconButton(
                onClick = remember(
                    linkedBehaviorId,
                    onOpenLinkedBehavior,
                    onCreateBehaviorFromFilter,
                    filterName,
                ) {
                    {
                        // The branch is taken at click time from the captured id: with id "b1" it
                        // opens "b1", and with null it creates from filterName.
                        if (linkedBehaviorId != null) {
                            onOpenLinkedBehavior(linkedBehaviorId)
                        } else {
                            onCreateBehaviorFromFilter(filterName)
                        }
                    }
                },
            ) {
                // The description uses the same null check as the click handler, so the spoken
                // label matches the action taken.
                Icon(
                    Icons.Default.AutoFixHigh,
                    contentDescription = if (linkedBehaviorId != null) {
                        "Go to linked behavior"
                    } else {
                        "Create behavior from filter"
                    },
                    tint = ActionIconTint.navigate,
                )
            }
            // When canDelete is false the button is disabled, and the pending name stays as it
            // was.
            IconButton(
                onClick = remember(pendingDeleteName, filterName) {
                    { pendingDeleteName.value = filterName }
                },
                enabled = canDelete,
            ) {
                // Unlike the hardcoded descriptions above, this text goes through resolveText with
                // a key and an English fallback.
                Icon(
                    Icons.Default.Delete,
                    contentDescription = resolveText("app.filter.action.delete_saved", "Delete saved filter"),
                    modifier = Modifier.size(24.dp),
                    tint = ActionIconTint.destructive,
                )
            }
        }
    }
