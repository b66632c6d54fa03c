/*
 * Three-way split of a notification's style: big picture, big text, or anything else.
 */
package com.prinotra.app.ui.screens.feed

internal enum class NotificationStyleKind {
    BIG_PICTURE,
    BIG_TEXT,
    OTHER,
}
