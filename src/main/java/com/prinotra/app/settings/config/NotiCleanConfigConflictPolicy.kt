/*
 * Lists three ways to resolve a conflict: replace, skip or rename.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigConflictPolicy {
    REPLACE,
    SKIP,
    RENAME
}
