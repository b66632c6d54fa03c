/*
 * Holds a support form's email, message and whether a screenshot is attached.
 */
package com.prinotra.app.ui.screens.support

private data class SupportFormSnapshot(
    val email: String,
    val message: String,
    val hasScreenshot: Boolean
)
