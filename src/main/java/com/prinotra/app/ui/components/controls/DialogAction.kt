package com.prinotra.app.ui.components.controls

/**
 * One button of [DialogActionButtons]; a primary action is drawn filled.
 */
data class DialogAction(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val isPrimary: Boolean = false,
) {
    /**
     * Computed on each read: primary actions get Filled, all others Text.
     */
    val variant: AppButtonVariant
        get() = if (isPrimary) AppButtonVariant.Filled else AppButtonVariant.Text
}
