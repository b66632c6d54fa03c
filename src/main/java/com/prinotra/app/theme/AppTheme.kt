/*
 * Builds six fixed light Material 3 color schemes and one composable, AppTheme, that picks a
 * scheme by theme name and scales text for everything composed inside it. The name comes from the
 * override argument, or from ThemeManager.currentTheme when that is null. It then passes through
 * ThemeManager.normalizeTheme before a when expression maps it to a scheme. Font scaling
 * multiplies the ambient LocalDensity font scale and republishes it through a
 * CompositionLocalProvider that wraps MaterialTheme. Every scheme comes from lightColorScheme, and
 * nothing here reads the system dark-mode setting, so every theme renders light.
 */
package com.prinotra.app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.prinotra.app.preferences.LocaleFontScale

// ============================================
// Grey Theme Colors (Default)
// ============================================
private val GreyPrimary = Color(0xFF424242)
/**
 * The Grey values fill all eighteen roles passed to lightColorScheme below, including
 * onSurfaceVariant, which the Red, Green, Blue and Purple palettes leave unset.
 */
private val GreySecondary = Color(0xFF616161)
private val GreyTertiary = Color(0xFF1E88E5)
private val GreyBackground = Color(0xFFFAFAFA)
private val GreySurface = Color(0xFFFFFFFF)
private val GreySurfaceVariant = Color(0xFFEEEEEE)
private val GreyPrimaryContainer = Color(0xFFE0E0E0)
private val GreySecondaryContainer = Color(0xFFE8E8E8)
private val GreyOnBackground = Color(0xFF121212)
private val GreyOnSurface = Color(0xFF121212)
private val GreyOnSurfaceVariant = Color(0xFF616161)
private val GreyOnPrimary = Color(0xFFFFFFFF)
private val GreyOnSecondary = Color(0xFFFFFFFF)
private val GreyOnTertiary = Color(0xFFFFFFFF)
private val GreyOnPrimaryContainer = Color(0xFF212121)
private val GreyOnSecondaryContainer = Color(0xFF212121)
private val GreyOutline = Color(0xFF757575)
private val GreyOutlineVariant = Color(0xFFBDBDBD)

/**
 * AppTheme uses this scheme for every normalized name other than the five it matches, so any
 * unrecognised theme renders Grey. Roles not named here, such as error and the inverse colors,
 * keep lightColorScheme defaults.
 */
private val GreyColorScheme = lightColorScheme(
        primary = GreyPrimary,
        onPrimary = GreyOnPrimary,
        primaryContainer = GreyPrimaryContainer,
        onPrimaryContainer = GreyOnPrimaryContainer,
        secondary = GreySecondary,
        onSecondary = GreyOnSecondary,
        secondaryContainer = GreySecondaryContainer,
        onSecondaryContainer = GreyOnSecondaryContainer,
        tertiary = GreyTertiary,
        onTertiary = GreyOnTertiary,
        background = GreyBackground,
        onBackground = GreyOnBackground,
        surface = GreySurface,
        onSurface = GreyOnSurface,
        surfaceVariant = GreySurfaceVariant,
        onSurfaceVariant = GreyOnSurfaceVariant,
        outline = GreyOutline,
        outlineVariant = GreyOutlineVariant
)

// ============================================
// Steel Theme Colors
// ============================================
private val SteelPrimary = Color(0xFF37474F)
/**
 * Steel uses tinted off-white background and surface values instead of pure white, and mid-grey
 * containers under near-black on-colors.
 */
private val SteelSecondary = Color(0xFF546E7A)
private val SteelTertiary = Color(0xFF607D8B)
private val SteelBackground = Color(0xFFF2F4F5)
private val SteelSurface = Color(0xFFF7F9FA)
private val SteelSurfaceVariant = Color(0xFFD5DCE0)
private val SteelPrimaryContainer = Color(0xFF90A4AE)
private val SteelSecondaryContainer = Color(0xFFB0BEC5)
private val SteelOnBackground = Color(0xFF1A2226)
private val SteelOnSurface = Color(0xFF1A2226)
private val SteelOnSurfaceVariant = Color(0xFF37474F)
private val SteelOnPrimary = Color(0xFFFFFFFF)
private val SteelOnSecondary = Color(0xFFFFFFFF)
private val SteelOnTertiary = Color(0xFFFFFFFF)
private val SteelOnPrimaryContainer = Color(0xFF0F171A)
private val SteelOnSecondaryContainer = Color(0xFF0F171A)
private val SteelOutline = Color(0xFF546E7A)
private val SteelOutlineVariant = Color(0xFF90A4AE)

/**
 * Like Grey, this scheme sets all eighteen roles, onSurfaceVariant included.
 */
private val SteelColorScheme = lightColorScheme(
        primary = SteelPrimary,
        onPrimary = SteelOnPrimary,
        primaryContainer = SteelPrimaryContainer,
        onPrimaryContainer = SteelOnPrimaryContainer,
        secondary = SteelSecondary,
        onSecondary = SteelOnSecondary,
        secondaryContainer = SteelSecondaryContainer,
        onSecondaryContainer = SteelOnSecondaryContainer,
        tertiary = SteelTertiary,
        onTertiary = SteelOnTertiary,
        background = SteelBackground,
        onBackground = SteelOnBackground,
        surface = SteelSurface,
        onSurface = SteelOnSurface,
        surfaceVariant = SteelSurfaceVariant,
        onSurfaceVariant = SteelOnSurfaceVariant,
        outline = SteelOutline,
        outlineVariant = SteelOutlineVariant
)

// ============================================
// Red Theme Colors
// ============================================
private val RedPrimary = Color(0xFFE57373)
/**
 * Red, Green, Blue and Purple share one pattern: primary equals secondary and both containers
 * share one value. On-colors over the filled roles are black, and outline and outlineVariant are
 * both pure black, so borders drawn with either role look identical.
 */
private val RedSecondary = Color(0xFFE57373)
private val RedTertiary = Color(0xFF26C6DA)
private val RedBackground = Color(0xFFFFFFFF)
private val RedSurface = Color(0xFFFFFFFF)
private val RedSurfaceVariant = Color(0xFFFFCDD2)
private val RedPrimaryContainer = Color(0xFFF8BFBF)
private val RedSecondaryContainer = Color(0xFFF8BFBF)
private val RedOnBackground = Color(0xFF000000)
private val RedOnSurface = Color(0xFF000000)
private val RedOnPrimary = Color(0xFF000000)
private val RedOnSecondary = Color(0xFF000000)
private val RedOnTertiary = Color(0xFF000000)
private val RedOnPrimaryContainer = Color(0xFF3E0000)
private val RedOnSecondaryContainer = Color(0xFF3E0000)
private val RedOutline = Color(0xFF000000)
private val RedOutlineVariant = Color(0xFF000000)

/**
 * No onSurfaceVariant argument is passed, so that role keeps the lightColorScheme default; the
 * same holds for the Green, Blue and Purple schemes.
 */
private val RedColorScheme = lightColorScheme(
        primary = RedPrimary,
        onPrimary = RedOnPrimary,
        primaryContainer = RedPrimaryContainer,
        onPrimaryContainer = RedOnPrimaryContainer,
        secondary = RedSecondary,
        onSecondary = RedOnSecondary,
        secondaryContainer = RedSecondaryContainer,
        onSecondaryContainer = RedOnSecondaryContainer,
        tertiary = RedTertiary,
        onTertiary = RedOnTertiary,
        background = RedBackground,
        onBackground = RedOnBackground,
        surface = RedSurface,
        onSurface = RedOnSurface,
        surfaceVariant = RedSurfaceVariant,
        outline = RedOutline,
        outlineVariant = RedOutlineVariant
)

// ============================================
// Green Theme Colors
// ============================================
private val GreenPrimary = Color(0xFF21B66B)
private val GreenSecondary = Color(0xFF21B66B)
private val GreenTertiary = Color(0xFFFFA726)
private val GreenBackground = Color(0xFFFFFFFF)
private val GreenSurface = Color(0xFFFFFFFF)
private val GreenSurfaceVariant = Color(0xFFE8F5E9)
private val GreenPrimaryContainer = Color(0xFFB2DFBD)
private val GreenSecondaryContainer = Color(0xFFB2DFBD)
private val GreenOnBackground = Color(0xFF000000)
private val GreenOnSurface = Color(0xFF000000)
private val GreenOnPrimary = Color(0xFF000000)
private val GreenOnSecondary = Color(0xFF000000)
private val GreenOnTertiary = Color(0xFF000000)
private val GreenOnPrimaryContainer = Color(0xFF003910)
private val GreenOnSecondaryContainer = Color(0xFF003910)
private val GreenOutline = Color(0xFF000000)
private val GreenOutlineVariant = Color(0xFF000000)

private val GreenColorScheme = lightColorScheme(
        primary = GreenPrimary,
        onPrimary = GreenOnPrimary,
        primaryContainer = GreenPrimaryContainer,
        onPrimaryContainer = GreenOnPrimaryContainer,
        secondary = GreenSecondary,
        onSecondary = GreenOnSecondary,
        secondaryContainer = GreenSecondaryContainer,
        onSecondaryContainer = GreenOnSecondaryContainer,
        tertiary = GreenTertiary,
        onTertiary = GreenOnTertiary,
        background = GreenBackground,
        onBackground = GreenOnBackground,
        surface = GreenSurface,
        onSurface = GreenOnSurface,
        surfaceVariant = GreenSurfaceVariant,
        outline = GreenOutline,
        outlineVariant = GreenOutlineVariant
)

// ============================================
// Blue Theme Colors
// ============================================
private val BluePrimary = Color(0xFF1976D2)
private val BlueSecondary = Color(0xFF1976D2)
private val BlueTertiary = Color(0xFFEC407A)
private val BlueBackground = Color(0xFFFFFFFF)
private val BlueSurface = Color(0xFFFFFFFF)
private val BlueSurfaceVariant = Color(0xFFE3F2FD)
private val BluePrimaryContainer = Color(0xFFBBDEFB)
private val BlueSecondaryContainer = Color(0xFFBBDEFB)
private val BlueOnBackground = Color(0xFF000000)
private val BlueOnSurface = Color(0xFF000000)
private val BlueOnPrimary = Color(0xFF000000)
private val BlueOnSecondary = Color(0xFF000000)
private val BlueOnTertiary = Color(0xFF000000)
private val BlueOnPrimaryContainer = Color(0xFF001D36)
private val BlueOnSecondaryContainer = Color(0xFF001D36)
private val BlueOutline = Color(0xFF000000)
private val BlueOutlineVariant = Color(0xFF000000)

private val BlueColorScheme = lightColorScheme(
        primary = BluePrimary,
        onPrimary = BlueOnPrimary,
        primaryContainer = BluePrimaryContainer,
        onPrimaryContainer = BlueOnPrimaryContainer,
        secondary = BlueSecondary,
        onSecondary = BlueOnSecondary,
        secondaryContainer = BlueSecondaryContainer,
        onSecondaryContainer = BlueOnSecondaryContainer,
        tertiary = BlueTertiary,
        onTertiary = BlueOnTertiary,
        background = BlueBackground,
        onBackground = BlueOnBackground,
        surface = BlueSurface,
        onSurface = BlueOnSurface,
        surfaceVariant = BlueSurfaceVariant,
        outline = BlueOutline,
        outlineVariant = BlueOutlineVariant
)

// ============================================
// Purple Theme Colors
// ============================================
private val PurplePrimary = Color(0xFFAB47BC)
private val PurpleSecondary = Color(0xFFAB47BC)
private val PurpleTertiary = Color(0xFF26A69A)
private val PurpleBackground = Color(0xFFFFFFFF)
private val PurpleSurface = Color(0xFFFFFFFF)
private val PurpleSurfaceVariant = Color(0xFFE1BEE7)
private val PurplePrimaryContainer = Color(0xFFE6C9F3)
private val PurpleSecondaryContainer = Color(0xFFE6C9F3)
private val PurpleOnBackground = Color(0xFF000000)
private val PurpleOnSurface = Color(0xFF000000)
private val PurpleOnPrimary = Color(0xFF000000)
private val PurpleOnSecondary = Color(0xFF000000)
private val PurpleOnTertiary = Color(0xFF000000)
private val PurpleOnPrimaryContainer = Color(0xFF2A0033)
private val PurpleOnSecondaryContainer = Color(0xFF2A0033)
private val PurpleOutline = Color(0xFF000000)
private val PurpleOutlineVariant = Color(0xFF000000)

private val PurpleColorScheme = lightColorScheme(
        primary = PurplePrimary,
        onPrimary = PurpleOnPrimary,
        primaryContainer = PurplePrimaryContainer,
        onPrimaryContainer = PurpleOnPrimaryContainer,
        secondary = PurpleSecondary,
        onSecondary = PurpleOnSecondary,
        secondaryContainer = PurpleSecondaryContainer,
        onSecondaryContainer = PurpleOnSecondaryContainer,
        tertiary = PurpleTertiary,
        onTertiary = PurpleOnTertiary,
        background = PurpleBackground,
        onBackground = PurpleOnBackground,
        surface = PurpleSurface,
        onSurface = PurpleOnSurface,
        surfaceVariant = PurpleSurfaceVariant,
        outline = PurpleOutline,
        outlineVariant = PurpleOutlineVariant
)

/**
 * Wrap screen content in this composable. A non-null themeOverride takes precedence over the
 * global ThemeManager setting. fontScaleRate is passed through LocaleFontScale.clamp before it
 * multiplies the system font scale.
 */
@Composable
fun AppTheme(
        themeOverride: String? = null,
        fontScaleRate: Float = 1f,
        content: @Composable () -> Unit
) {
    // The elvis operator falls back only on null. Any non-null override therefore replaces
    // ThemeManager.currentTheme, even one that names no scheme matched below.
    val themeName = com.prinotra.app.theme.ThemeManager.normalizeTheme(
        themeOverride ?: com.prinotra.app.theme.ThemeManager.currentTheme,
    )

    // Matching is exact and case-sensitive on the normalized string, and the else branch sends
    // every other value to Grey. Adding a theme needs both a new scheme above and a branch here,
    // or it silently renders Grey.
    val colorScheme = when (themeName) {
        "red" -> RedColorScheme
        "green" -> GreenColorScheme
        "blue" -> BlueColorScheme
        "purple" -> PurpleColorScheme
        "steel" -> SteelColorScheme
        else -> GreyColorScheme
    }

    // This is the density already in scope, which carries the screen's pixel density and the font
    // scale set for the device.
    val baseDensity = LocalDensity.current
    // Only fontScale is changed, so dp sizes stay the same and sp sizes grow on top of the
    // existing scale rather than replacing it. For example, a base scale of 1.15 and a clamped
    // rate of 1.2 give 1.38, so 14.sp text resolves to 14 × 1.38 = 19.32 dp.
    val density = Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * LocaleFontScale.clamp(fontScaleRate),
    )

    // Every sp-to-pixel conversion inside this provider uses the scaled density, while the caller
    // still sees the unscaled one. A nested AppTheme would multiply the scale again, because it
    // reads the density its parent provided.
    CompositionLocalProvider(LocalDensity provides density) {
        // MaterialTheme sits inside the provider so its sp-based typography and all content
        // resolve against the scaled density. Only colorScheme is passed, so typography and shapes
        // come from MaterialTheme's parameter defaults.
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
