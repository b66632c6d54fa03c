/*
 * Composable dialog content that edits two text conditions, title and text, each as a text field
 * followed by a match-mode row. All values live in caller-owned MutableState objects, so every
 * edit here is visible to whoever built the dialog. Selecting IS_BLANK disables the field, shows
 * it empty, hides its clear button and wipes the stored value. Labels and descriptions come from
 * resolveText with a key and a fallback string.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.ui.components.controls.AppText

internal class SpecificBehaviorEditorDialogFields(
    private val titleValue: MutableState<String>,
    private val titleMode: MutableState<TextMatchMode>,
    private val resolveText: (String, String) -> String,
    private val textValue: MutableState<String>,
    private val textMode: MutableState<TextMatchMode>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // In IS_BLANK mode the field shows an empty string whatever is stored, and it cannot be
        // edited.
        OutlinedTextField(
            value = if (titleMode.value == TextMatchMode.IS_BLANK) "" else titleValue.value,
            onValueChange = remember(titleValue) { { newValue: String -> titleValue.value = newValue } },
            modifier = Modifier.fillMaxWidth(),
            enabled = titleMode.value != TextMatchMode.IS_BLANK,
            label = { AppText(resolveText("app.filter.field.title", "Title")) },
            trailingIcon = {
                if (titleValue.value.isNotEmpty() && titleMode.value != TextMatchMode.IS_BLANK) {
                    // The clear button shows only when the field holds text and is editable. It
                    // empties the value but leaves the mode unchanged.
                    IconButton(onClick = remember(titleValue) { { titleValue.value = "" } }) {
                        // The content description joins two resolved strings with a space, giving
                        // "Clear Title" with the fallbacks.
                        Icon(Icons.Filled.Clear, resolveText("app.common.clear", "Clear") + " " + resolveText("app.filter.field.title", "Title"))
                    }
                }
            }
        )
        MatchModeRow(
            selected = titleMode.value,
            onSelect = remember(titleMode, titleValue) {
                { mode: TextMatchMode ->
                    titleMode.value = mode
                    // Clearing on IS_BLANK keeps the stored title in line with the empty field, so
                    // switching to another mode later starts from empty text.
                    if (mode == TextMatchMode.IS_BLANK) {
                        titleValue.value = ""
                    }
                }
            },
            resolveText = resolveText
        )
        // Follows the same rules as the title field, driven by textValue and textMode.
        OutlinedTextField(
            value = if (textMode.value == TextMatchMode.IS_BLANK) "" else textValue.value,
            onValueChange = remember(textValue) { { newValue: String -> textValue.value = newValue } },
            modifier = Modifier.fillMaxWidth(),
            enabled = textMode.value != TextMatchMode.IS_BLANK,
            label = { AppText(resolveText("app.filter.field.text", "Text")) },
            trailingIcon = {
                if (textValue.value.isNotEmpty() && textMode.value != TextMatchMode.IS_BLANK) {
                    IconButton(onClick = remember(textValue) { { textValue.value = "" } }) {
                        Icon(Icons.Filled.Clear, resolveText("app.common.clear", "Clear") + " " + resolveText("app.filter.field.text", "Text"))
                    }
                }
            }
        )
        MatchModeRow(
            selected = textMode.value,
            onSelect = remember(textMode, textValue) {
                { mode: TextMatchMode ->
                    textMode.value = mode
                    // Same wipe as for the title, so a blank-mode text condition never keeps
                    // hidden text.
                    if (mode == TextMatchMode.IS_BLANK) {
                        textValue.value = ""
                    }
                }
            },
            resolveText = resolveText
        )
    }
}
