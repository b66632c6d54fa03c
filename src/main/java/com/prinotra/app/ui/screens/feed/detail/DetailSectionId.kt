package com.prinotra.app.ui.screens.feed.detail

/** Identifies each section of the notification detail. */
internal enum class DetailSectionId { CONTENT, ACTIONS, STYLE_IMAGES, DEVICE, TIMING, NETWORK, BEHAVIOR, SYSTEM }
