/*
 * Animates cardsScrollState back to offset 0 and suspends until the animation finishes.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToStart(cardsScrollState: ScrollState) {
    cardsScrollState.animateScrollTo(0)
}
