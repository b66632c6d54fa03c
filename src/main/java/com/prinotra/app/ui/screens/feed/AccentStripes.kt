/*
 * Draws a full-height stripe 4 dp wide at the left edge in the accent colour, and another at the
 * right edge in the device stripe colour.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class AccentStripes(
    private val accentColor: Color,
    private val deviceStripeColor: Color
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The draw scope supplies the density, so at density 2.5 each stripe is 10 px wide.
        val stripeWidth = with(drawScope) { 4.dp.toPx() }
        drawScope.drawRect(
            color = accentColor,
            topLeft = Offset.Zero,
            size = Size(stripeWidth, drawScope.size.height)
        )
        drawScope.drawRect(
            color = deviceStripeColor,
            topLeft = Offset(drawScope.size.width - stripeWidth, 0f),
            size = Size(stripeWidth, drawScope.size.height)
        )
    }
}
