/*
 * Boolean callback that ignores its argument, for slots that need a handler but no reaction.
 */
package com.prinotra.app.ui.screens.feed

object ClearableOutlinedTextFieldNoOp : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { }
}
