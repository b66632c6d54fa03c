/*
 * The four source options that a feed view can filter by.
 */
package com.prinotra.app.ui.screens.feed

enum class FeedSourceFilter {
    ALL, LOCAL, EXTERNAL, KEEP_UNTIL_MANUAL
}
