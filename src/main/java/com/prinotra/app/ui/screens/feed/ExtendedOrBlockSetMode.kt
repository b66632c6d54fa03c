package com.prinotra.app.ui.screens.feed

private class ExtendedOrBlockSetMode(private val mode: String) : (ExtendedOrBlockState) -> ExtendedOrBlockState {
    override fun invoke(b: ExtendedOrBlockState) =
        if (mode == "HAS_ACTIONS") {
            b.copy(trowMode = mode)
        } else {
            b.copy(trowMode = mode, valuesFive = emptyList())
        }
}
