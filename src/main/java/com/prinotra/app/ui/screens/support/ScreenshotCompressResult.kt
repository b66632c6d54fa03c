/*
 * Outcomes of screenshot compression: ready JPEG bytes, too large, or unreadable input.
 */
package com.prinotra.app.ui.screens.support

sealed interface ScreenshotCompressResult {
    data class Ready(val jpeg: ByteArray) : ScreenshotCompressResult

    data object TooLarge : ScreenshotCompressResult

    data object Unreadable : ScreenshotCompressResult
}
