/*
 * Renders the editing fields for one specific notification filter: a query box, a row of handling
 * toggles, three independent extra-behavior toggles and a pair of enabled/disabled toggles. All
 * state lives in MutableState holders passed in by the caller, so every edit writes straight back
 * to them and nothing is kept locally. Each visible string goes through resolveText with a key and
 * an English fallback. The handling toggles edit a set, so any number of them, including none, can
 * be chosen at once.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.ui.components.controls.AppText
import java.util.Locale

@Composable
internal fun SpecificFilterFieldsContent(
    specificFilterQuery: MutableState<String>,
    resolveText: (key: String, fallback: String) -> String,
    specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>,
    specificFilterSkipOutbound: MutableState<Boolean>,
    specificFilterForceOutbound: MutableState<Boolean>,
    specificFilterKeepUntilManual: MutableState<Boolean>,
    specificFilterEnabledOnly: MutableState<Boolean>,
    specificFilterDisabledOnly: MutableState<Boolean>,
) {
  // Snapshot read for this composition; each keystroke replaces the holder's value with the whole
  // new text.
  val queryText = specificFilterQuery.value
  OutlinedTextField(
      queryText,
      { specificFilterQuery.value = it },
      modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
      label = { Text(resolveText("app.behavior.preset.query", "Query")) },
      placeholder = { Text(resolveText("app.behavior.preset.query_hint", "label or com.example.pkg")) },
      trailingIcon = {
        if (specificFilterQuery.value.isNotEmpty()) {
          // The clear button is composed only while the query is non-empty; setting it to ""
          // removes the button on the next recomposition.
          IconButton(onClick = { specificFilterQuery.value = "" }) {
            Icon(Icons.Filled.Close, contentDescription = resolveText("app.behavior.preset.query_clear", "Clear"))
          }
        }
      },
      singleLine = true,
  )
  val handlingsLabel = resolveText("app.behavior.preset.main", "Main behavior")
  AppText(handlingsLabel, modifier = Modifier.padding(bottom = 6.dp), style =
      MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // One button per enum entry, in declaration order, each with weight 1 so they share the row
    // width equally.
    for (handling in SpecificNotificationHandling.entries) {
      val chosen = specificFilterHandlings.value.contains(handling)
      // Enum name shown as a capitalized word, e.g. "Silent"
      val label = handling.name.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
      FeedStyleOptionButton(
          label,
          chosen,
          {
            // The click uses the chosen flag captured at composition to pick removal or addition,
            // and assigns a new set so the holder sees a change. For example, with {X} selected,
            // tapping X gives {} and tapping Y gives {X, Y}.
            specificFilterHandlings.value =
                if (chosen) specificFilterHandlings.value - handling else specificFilterHandlings.value + handling
          },
          Modifier.weight(1f),
      )
    }
  }
  val outboundLabel = resolveText("app.behavior.preset.additional", "Additional behaviors")
  AppText(outboundLabel, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), style =
      MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // Each of these three toggles flips only its own flag and does not touch the others.
    val skipOutbound = specificFilterSkipOutbound.value
    FeedStyleOptionButton(
        resolveText("app.behavior.preset.skip_out", "Skip out"),
        skipOutbound,
        { specificFilterSkipOutbound.value = !specificFilterSkipOutbound.value },
        Modifier.weight(1f),
    )
    val forceOutbound = specificFilterForceOutbound.value
    FeedStyleOptionButton(
        resolveText("app.behavior.preset.force_out", "Force out"),
        forceOutbound,
        { specificFilterForceOutbound.value = !specificFilterForceOutbound.value },
        Modifier.weight(1f),
    )
    val keepUntilManual = specificFilterKeepUntilManual.value
    FeedStyleOptionButton(
        resolveText("app.behavior.preset.keep", "Keep"),
        keepUntilManual,
        { specificFilterKeepUntilManual.value = !specificFilterKeepUntilManual.value },
        Modifier.weight(1f),
    )
  }
  val actualityLabel = resolveText("app.behavior.preset.actuality", "Actuality")
  AppText(actualityLabel, modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), style =
      MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // "Enabled only" and "Disabled only" exclude each other
    val enabledOnly = specificFilterEnabledOnly.value
    FeedStyleOptionButton(
        resolveText("app.behavior.preset.enabled", "Enabled"),
        enabledOnly,
        {
          // Turning Enabled on also clears Disabled, but turning it off leaves Disabled alone. So
          // both may end up false, meaning no actuality restriction. Starting from Disabled true
          // and tapping Enabled gives Enabled true and Disabled false.
          val next = !specificFilterEnabledOnly.value
          specificFilterEnabledOnly.value = next
          if (next) {
            specificFilterDisabledOnly.value = false
          }
        },
        Modifier.weight(1f),
    )
    val disabledOnly = specificFilterDisabledOnly.value
    FeedStyleOptionButton(
        resolveText("app.behavior.preset.disabled", "Disabled"),
        disabledOnly,
        {
          // Mirrors the Enabled handler: switching Disabled on clears Enabled, so these two
          // buttons never leave both flags true.
          val next = !specificFilterDisabledOnly.value
          specificFilterDisabledOnly.value = next
          if (next) {
            specificFilterEnabledOnly.value = false
          }
        },
        Modifier.weight(1f),
    )
  }
}
