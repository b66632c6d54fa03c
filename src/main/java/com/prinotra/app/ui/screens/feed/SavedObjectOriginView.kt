/*
 * Two-value origin tag for a saved object view, USER or SYSTEM.
 */
package com.prinotra.app.ui.screens.feed

internal enum class SavedObjectOriginView { USER, SYSTEM }
