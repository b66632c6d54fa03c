/*
 * Turns vertical drags into opening and closing of the filter shade, with dragRemainder as the
 * accumulator that all three callbacks share.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DragGestureHandler(
    private val dragRemainder: MutableState<Float>,
    private val filterExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag delta goes to VerticalDragHandler, which may flip filterExpanded. Ending or
        // cancelling clears dragRemainder, so a partial drag below the threshold is dropped rather
        // than added to the next one.
        detectVerticalDragGestures(
            onDragEnd = DragEndReset(dragRemainder),
            onDragCancel = DragCancelReset(dragRemainder),
            onVerticalDrag = VerticalDragHandler(
                filterExpanded = filterExpanded,
                dragRemainder = dragRemainder
            )
        )
    }
}
