/*
 * Suspends for ten seconds, then clears the blink flag; if the calling coroutine is cancelled
 * during the wait, the flag stays set.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class BlinkReset(
    private val shouldBlink: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        delay(10_000L)
        shouldBlink.value = false
    }
}
