/*
 * Applies an alpha value read from Compose state to a graphics layer each time the layer block
 * runs.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class AlphaLayer(
    private val alpha: State<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = alpha.value
    }
}
