/*
 * A graphics layer block that sets translationY each time it runs, using the value readMoveOffsetY
 * gives for moveOffsetY.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MoveOffsetLayer(private val moveOffsetY: State<Float>) : GraphicsLayerScope.() -> Unit {
    override fun invoke(scope: GraphicsLayerScope) = with(scope) {
        translationY = readMoveOffsetY(moveOffsetY)
    }
}
