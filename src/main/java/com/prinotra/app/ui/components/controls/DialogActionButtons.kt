/*
 * Lays out a dialog's action buttons, one AppButton per DialogAction in list order, either
 * centered side by side in a row or stacked full width in a column. The choice comes from
 * shouldUseCompactRow, which measures the trimmed labels by character and word count.
 */
package com.prinotra.app.ui.components.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DialogActionButtons(
    actions: List<DialogAction>,
    modifier: Modifier = Modifier
) {
    // Keyed on actions, so the label measuring reruns only when the list changes.
    val useCompactRow = remember(actions) {
        shouldUseCompactRow(actions)
    }

    if (useCompactRow) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Row buttons keep their own width and have no spacing between them.
            actions.forEach { action ->
                AppButton(
                    text = action.label,
                    onClick = action.onClick,
                    enabled = action.enabled,
                    variant = action.variant
                )
            }
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            actions.forEach { action ->
                AppButton(
                    text = action.label,
                    onClick = action.onClick,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = action.enabled,
                    variant = action.variant
                )
            }
        }
    }
}

// Short single-word labels fit side by side; anything longer is stacked full width.
private fun shouldUseCompactRow(actions: List<DialogAction>): Boolean {
    // Zero or one action always uses the row, even with a long label.
    if (actions.size <= 1) return true

    // Blank labels are dropped, so they count toward neither characters nor words; if every label
    // is blank, the row is used.
    val visibleLabels = actions
        .map { action -> action.label.trim() }
        .filter { text -> text.isNotEmpty() }

    if (visibleLabels.isEmpty()) return true

    // Code points count a surrogate pair as one character. Example: "Cancel" and "Delete" give max
    // 6, total 12 and one word each, so the row is used.
    val maxCharacterCount = visibleLabels.maxOf { text -> text.codePointCount(0, text.length) }
    val totalCharacterCount = visibleLabels.sumOf { text -> text.codePointCount(0, text.length) }
    val maxWordCount = visibleLabels.maxOf { text -> countWords(text) }

    return maxCharacterCount <= 8 && totalCharacterCount <= 20 && maxWordCount <= 1
}

/**
 * Splits on whitespace runs and skips any empty pieces.
 */
private fun countWords(text: String): Int =
    text.split(Regex("\\s+")).count { word -> word.isNotEmpty() }
