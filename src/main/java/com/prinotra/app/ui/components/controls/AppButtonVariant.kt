package com.prinotra.app.ui.components.controls

/**
 * The visual style of an [AppButton]: a flat [TextButton] (the default) or a filled
 * [androidx.compose.material3.Button].
 */
enum class AppButtonVariant { Text, Filled }
