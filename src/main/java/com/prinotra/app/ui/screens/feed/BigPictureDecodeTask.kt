/*
 * Suspending image decoder that reads the state's bytes when invoked, not when constructed, and
 * returns decodeImageOrNull's result; the scope parameter is unused.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class BigPictureDecodeTask(
    private val resolvedBigPictureBytes: MutableState<ByteArray?>,
) : suspend CoroutineScope.() -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? =
        decodeImageOrNull(resolvedBigPictureBytes.value)
}
