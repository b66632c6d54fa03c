/*
 * Draws a compact panel of match-mode hints: a title line, then one line per entry of
 * availableModes with the active mode marked. Every string passes through resolveText, which gets
 * a key and an English fallback.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.resolveTextMatchModeLabel

@Composable

private fun FeedTextMatchModeTips(

    resolveText: (String, String) -> String,

    availableModes: List<TextMatchMode>,

    activeMode: TextMatchMode,

) {

    Column(

        modifier = Modifier

            .widthIn(max = 280.dp)

            .padding(horizontal = 14.dp, vertical = 12.dp),

        verticalArrangement = Arrangement.spacedBy(4.dp),

    ) {

        AppText(

            resolveText("app.filter.match.tip_title", "Tap to cycle · Long-press to pick"),

            style = MaterialTheme.typography.labelLarge,

            color = MaterialTheme.colorScheme.onPrimaryContainer,

        )

        // Lines keep the order of availableModes, with "→ " for the mode equal to activeMode and
        // "· " for the rest: modes [A, B, C] with B active read "· A", "→ B", "· C". If activeMode
        // is not in the list, no line is marked.
        availableModes.forEach { mode ->

            AppText(
 
                "${if (mode == activeMode) "→ " else "· "}${resolveTextMatchModeLabel(mode, resolveText)}",

                style = MaterialTheme.typography.bodySmall,

                color = MaterialTheme.colorScheme.onPrimaryContainer,

            )

        }

    }

}
