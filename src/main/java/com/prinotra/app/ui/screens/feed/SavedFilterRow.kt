/*
 * Draws one saved filter as a card that expands in place to show its recap and an action row. A
 * tap toggles expansion by writing this filter's name, or null, into the shared expandedFilterName
 * state, while a long press or the accessibility click applies the filter through onSelectFilter.
 * Each press also animates pressDarken toward 1 and back to 0, so the caller can tint the card
 * while a finger is down. The caller supplies isExpanded, and pendingDeleteName is only passed on
 * to SavedFilterActionRow.
 */
package com.prinotra.app.ui.screens.feed

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SavedFilterRow(
    applyLabel: String,
    filterName: String,
    isExpanded: Boolean,
    recap: String,
    linkedBehaviorId: String?,
    filterMatchCounts: Map<String, Int>,
    canDelete: Boolean,
    pressScope: CoroutineScope,
    pressDarken: Animatable<Float, AnimationVector1D>,
    view: View,
    pendingDeleteName: MutableState<String?>,
    expandedFilterName: MutableState<String?>,
    resolveText: (key: String, fallback: String) -> String,
    onSelectFilter: (String) -> Unit,
    onOpenLinkedBehavior: (behaviorId: String) -> Unit,
    onCreateBehaviorFromFilter: (filterName: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this inner column takes taps and carries the button semantics, so the title, match
        // count and recap all toggle expansion, while the action row sits outside it and its
        // controls never toggle the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = applyLabel
                    role = Role.Button
                    // Screen readers activate the card through this handler, which applies the
                    // filter the same way a long press does; returning true reports the action as
                    // handled.
                    onClick {
                        onSelectFilter(filterName)
                        true
                    }
                }
                .pointerInput(filterName, isExpanded) {
                    // tryAwaitRelease suspends until the pointer lifts or the gesture is
                    // cancelled, so the darken returns to 0 either way; both animations are
                    // launched in pressScope because this handler stays suspended until release.
                    detectTapGestures(
                        onPress = {
                            pressScope.launch { pressDarken.animateTo(1f) }
                            tryAwaitRelease()
                            pressScope.launch { pressDarken.animateTo(0f) }
                        },
                        onTap = {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            expandedFilterName.value = if (isExpanded) null else filterName
                        },
                        onLongPress = { onSelectFilter(filterName) },
                    )
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the text whatever width the icon leaves, so long names
                // ellipsize instead of pushing the chevron off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Collapsed, the name is cut to one line with an ellipsis; expanded, it wraps
                    // without limit.
                    AppText(
                        filterName,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = if (isExpanded) Int.MAX_VALUE else 1,
                        overflow = if (isExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                    )
                    // The count line appears only when the map has an entry for this name, so a
                    // stored 0 still shows; for example, 12 with the fallback template renders as
                    // "Would show: 12".
                    val matchCount = filterMatchCounts[filterName]
                    if (matchCount != null) {
                        AppText(
                            text = formatLocalizedTemplate(
                                template = resolveText("app.filter.would_show_template", "Would show: {count}"),
                                replacements = mapOf("count" to matchCount.toString())
                            ),
                            modifier = Modifier.padding(top = 2.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                    tint = ActionIconTint.local
                )
            }
            // The recap lies inside the tappable column, so tapping it collapses the card again.
            AnimatedVisibility(visible = isExpanded) {
                RecapText(recap = recap)
            }
        }
        AnimatedVisibility(visible = isExpanded) {
            SavedFilterActionRow(
                applyLabel = applyLabel,
                filterName = filterName,
                linkedBehaviorId = linkedBehaviorId,
                canDelete = canDelete,
                pendingDeleteName = pendingDeleteName,
                resolveText = resolveText,
                onSelectFilter = onSelectFilter,
                onOpenLinkedBehavior = onOpenLinkedBehavior,
                onCreateBehaviorFromFilter = onCreateBehaviorFromFilter,
            )
        }
    }
}

/**
 * Shows the whole recap with no line limit, in the same small muted style as the match count.
 */
@Composable
private fun RecapText(recap: String) {
    AppText(
        text = recap,
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
