package com.prinotra.app.ui.screens.settings.behavior

/**
 * Returning null gives every row the same content type, so all preset rows share one reuse pool.
 */
internal object NoKey : (Any?) -> Nothing? {
    /** Preset rows have no content type. */
    override fun invoke(item: Any?): Nothing? = null
}
