package com.prinotra.app.ui.screens.feed

/**
 * Two possible origins, USER or SYSTEM.
 */
private enum class SavedObjectOriginView { USER, SYSTEM }
