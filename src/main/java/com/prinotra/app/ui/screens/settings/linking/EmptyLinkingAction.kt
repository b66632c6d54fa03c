/*
 * A do-nothing callback, usable wherever a () -> Unit is required.
 */
package com.prinotra.app.ui.screens.settings.linking

internal object EmptyLinkingAction : () -> Unit {
    override fun invoke() = Unit
}
