package com.prinotra.app.ui.components.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdsClick
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Filled wand — personalized / learned filter. */
@Composable
fun FilterByBehaviorIcon(
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = ActionIconTint.navigate,
) {
  // Passes no sizes, so the helper's defaults apply (24 dp box, 17 dp filter, 12 dp badge) and
  // callers cannot resize this icon.
  FilterWithBadgeIcon(Icons.Filled.AutoFixHigh, contentDescription, modifier, tint)
}

/** Native default — [Icons.Filled.AutoAwesome] (filter glyph behind, [Icons.Filled.FilterList]). */
@Composable
fun FilterByDefaultBehaviorIcon(
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = ActionIconTint.navigate,
) {
  // Same layout and sizes as FilterByBehaviorIcon; only the badge glyph differs.
  FilterWithBadgeIcon(Icons.Filled.AutoAwesome, contentDescription, modifier, tint)
}

/** Target pick / tap mode toggles. */
@Composable
fun FilterPickIcon(
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = ActionIconTint.local,
  boxSize: Dp = 24.dp,
  filterSize: Dp = 17.dp,
  badgeSize: Dp = 12.dp,
) {
  // Sizes go in positionally, so their order must match the helper's parameters (box, filter,
  // badge); swapping two Dp values would still compile but draw wrongly.
  FilterWithBadgeIcon(
    Icons.Filled.AdsClick,
    contentDescription,
    modifier,
    tint,
    boxSize,
    filterSize,
    badgeSize,
  )
}

/** Expand / collapse — same filter glyph with tiny chevron badge. */
@Composable
fun FilterShadeToggleIcon(
  expanded: Boolean,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = ActionIconTint.local,
  boxSize: Dp = 24.dp,
  filterSize: Dp = 17.dp,
  badgeSize: Dp = 12.dp,
) {
  // The badge follows the state: expanded shows ExpandLess and collapsed shows ExpandMore, while
  // the filter glyph stays the same.
  FilterWithBadgeIcon(
    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
    contentDescription,
    modifier,
    tint,
    boxSize,
    filterSize,
    badgeSize,
  )
}

/** Filter glyph at the top start with a smaller [badge] icon at the bottom end, both in [tint]. */
@Composable
private fun FilterWithBadgeIcon(
  badge: ImageVector,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = ActionIconTint.local,
  boxSize: Dp = 24.dp,
  filterSize: Dp = 17.dp,
  badgeSize: Dp = 12.dp,
) {
  // With the defaults, the 17 dp filter at top start and the 12 dp badge at bottom end overlap by
  // 5 dp each way (17 + 12 − 24).
  Box(modifier = modifier.size(boxSize)) {
    // Only this glyph carries contentDescription, so the composite is announced as one labelled
    // icon.
    Icon(
      imageVector = Icons.Filled.FilterList,
      contentDescription = contentDescription,
      modifier = Modifier.align(Alignment.TopStart).size(filterSize),
      tint = tint,
    )
    // A null description keeps the badge out of accessibility; drawn second, it sits on top where
    // the two overlap.
    Icon(
      imageVector = badge,
      contentDescription = null,
      modifier = Modifier.align(Alignment.BottomEnd).size(badgeSize),
      tint = tint,
    )
  }
}
