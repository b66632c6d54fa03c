package com.prinotra.app.ui.screens.settings.behavior

/**
 * This must index the same list as the item key so that types and keys stay aligned.
 */
internal class ContentTypeAt<T : Any>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    /** Content type helps the lazy list reuse composition slots for equivalent rows. */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
