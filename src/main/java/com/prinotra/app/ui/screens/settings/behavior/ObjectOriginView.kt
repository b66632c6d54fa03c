package com.prinotra.app.ui.screens.settings.behavior

/**
 * Which rules the list shows: those the user made, or the system ones.
 */
internal enum class ObjectOriginView { USER, SYSTEM }
