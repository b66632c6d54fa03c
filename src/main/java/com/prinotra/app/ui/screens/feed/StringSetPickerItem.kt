/*
 * Draws one option of a string list as a card row and toggles that value in a draft selection that
 * every row shares through a MutableState. The card click and the checkbox change run the same
 * toggle. Each toggle writes a fresh set, so the state write triggers recomposition. The row shows
 * the mapped label or the raw value, a localized note when the value is in unavailableValues, and
 * a secondary label when one exists and is not blank.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText

// One option row of the string-set picker; options that are no longer available are dimmed.
@Composable
internal fun LazyItemScope.StringSetPickerItem(
    items: List<Any?>,
    index: Int,
    unavailableValues: Set<String>,
    draftSelectedValues: MutableState<Set<String>>,
    optionLabels: Map<String, String>?,
    resolveText: (String, String) -> String,
    optionSecondaryLabels: Map<String, String>?,
) {
    // The element at index must be a String; the cast throws for anything else, including null.
    val selectedValue: String = items[index] as String
    val isUnavailable: Boolean =
        unavailableValues.contains(selectedValue)
    // The 0.6 alpha only dims unavailable options; they stay clickable and can still be toggled.
    AppCard(
        modifier =
            Modifier
                .fillMaxWidth()
                .alpha(if (isUnavailable) 0.6f else 1f),
        onClick = {
            val mutableSet =
                draftSelectedValues.value.toMutableSet()
            if (!mutableSet.add(selectedValue)) {
                // add returns false when the value was already selected, so it is removed instead:
                // from {"a"}, tapping a gives {} and tapping b gives {"a","b"}.
                mutableSet.remove(selectedValue)
            }
            draftSelectedValues.value =
                mutableSet
        },
        containerColor =
            if (draftSelectedValues.value.contains(selectedValue)) {
                // Reading the draft state here makes the color follow each toggle.
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment =
                Alignment.CenterVertically,
        ) {
            // The checkbox ignores its Boolean argument and repeats the card's toggle, so both
            // controls change the same set.
            Checkbox(
                checked =
                    draftSelectedValues.value.contains(selectedValue),
                onCheckedChange = {
                    val mutableSet =
                        draftSelectedValues.value.toMutableSet()
                    if (!mutableSet.add(selectedValue)) {
                        mutableSet.remove(selectedValue)
                    }
                    draftSelectedValues.value =
                        mutableSet
                },
            )
            // weight(1f) gives the text the width left after the checkbox, so long labels are cut
            // with an ellipsis instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Falls back to the raw value when optionLabels is null or has no entry for it.
                AppText(
                    text = optionLabels?.get(selectedValue) ?: selectedValue,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (unavailableValues.contains(selectedValue)) {
                    // resolveText gets a lookup key and the default text.
                    AppText(
                        text =
                            resolveText(
                                "app.filter.no_longer_available",
                                "No longer available",
                            ),
                        style = MaterialTheme.typography.bodySmall,
                        color =
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Shown only when the map exists, has an entry for the value, and that entry is
                // not blank.
                optionSecondaryLabels?.get(selectedValue)?.takeIf {
                    it.isNotBlank()
                }?.let {
                    AppText(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color =
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
