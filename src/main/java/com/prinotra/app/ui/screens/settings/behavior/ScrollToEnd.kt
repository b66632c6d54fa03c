/*
 * Animates cardsScrollState to its maxValue and suspends until the animation ends.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToEnd(cardsScrollState: ScrollState) {
    cardsScrollState.animateScrollTo(cardsScrollState.maxValue)
}
