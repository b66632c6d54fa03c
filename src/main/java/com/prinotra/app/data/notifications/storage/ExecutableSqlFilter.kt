package com.prinotra.app.data.notifications.storage

// True for SQL comment lines ("--"), so they can be dropped before execution.
private object ExecutableSqlFilter : (String) -> Boolean {
    /**
     * Leading whitespace is ignored, so an indented "--" line still counts as a comment; blank
     * lines return false.
     */
    override fun invoke(it: String): Boolean = it.trimStart().startsWith("--")
}
