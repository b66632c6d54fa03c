package com.prinotra.app.ui.components.layout

internal enum class OverlayScreen {
    /**
     * None means no overlay is shown, so it is the value to reset to when an overlay closes.
     */
    None,
    Retention,
    Behavior,
    Theme,
    Language,
    About,
    SubscriptionsDonates,
    Linking,
    Backup,
    Support
}
