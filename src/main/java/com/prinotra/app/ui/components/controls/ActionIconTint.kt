package com.prinotra.app.ui.components.controls

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Semantic icon colors for nav/action icons, resolved from the theme. The composable
 * accessors read the colorScheme; the pure functions work against an explicit
 * background color without composition.
 */
object ActionIconTint {

    /** Alpha applied to the black/white tint for icons on cards. */
    private const val CARD_ALPHA = 0.55f

    // ---- @Composable accessors -------------------------------------------------------

    /** The theme's primary color. */
    val local: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    /** Black or white, whichever contrasts with the surface color. */
    val navigate: Color
        /**
         * Luminance above 0.5 picks black, otherwise white, so a surface of exactly 0.5 gets
         * white. Because the getter reads the colorScheme on every access, a theme switch flips
         * the tint on recomposition.
         */
        @Composable get() = contrastingBlackOrWhite(MaterialTheme.colorScheme.surface)

    /** Translucent black or white, contrasting with the surfaceVariant color. */
    val card: Color
        /**
         * The alpha is applied after choosing black or white, so the choice depends only on
         * surfaceVariant; the translucent tint then blends with whatever it is drawn over.
         */
        @Composable get() = contrastingBlackOrWhite(MaterialTheme.colorScheme.surfaceVariant).copy(alpha = CARD_ALPHA)

    /** Soft neutral tone. */
    val muted: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    /** The theme's error color. */
    val destructive: Color
        @Composable get() = MaterialTheme.colorScheme.error

    /** Same as [local]. */
    val default: Color
        /**
         * Aliases resolve through the other getters, so changing local or navigate also changes
         * default and accent.
         */
        @Composable get() = local

    /** Same as [navigate]. */
    val accent: Color
        @Composable get() = navigate

    // ---- pure, no-composition variants ----------------------------------------------

    /** [navigate][navigateAgainst] against an explicit surface (non-composable contexts). */
    fun navigateAgainst(against: Color): Color = contrastingBlackOrWhite(against)

    /** [card] against an explicit surface (non-composable contexts). */
    fun cardAgainst(against: Color): Color = contrastingBlackOrWhite(against).copy(alpha = CARD_ALPHA)

    /** Black or white — whichever reads best on [against]. */
    private fun contrastingBlackOrWhite(against: Color): Color =
        if (against.luminance() > 0.5f) Color.Black else Color.White
}
