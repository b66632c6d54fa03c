package com.prinotra.app.ui.screens.settings.behavior

// Identity selector: each picker value serves as its own key.
internal fun passThrough(value: String): String = value
