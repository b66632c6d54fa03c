/*
 * Stateless callback that accepts a text value and does nothing with it.
 */
package com.prinotra.app.ui.screens.feed

internal object ActionChipNoOp : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
