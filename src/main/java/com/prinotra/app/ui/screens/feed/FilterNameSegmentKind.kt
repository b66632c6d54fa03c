/*
 * Eight segment-kind constants, whose ordinals follow the declaration order below.
 */
package com.prinotra.app.ui.screens.feed

enum class FilterNameSegmentKind {
    TITLE,
    BODY,
    ACTIONS,
    PRIORITY,
    APP,
    CHANNEL,
    CATEGORY,
    ORIGIN
}
