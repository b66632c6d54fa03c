package com.prinotra.app.ui.screens.settings.behavior

/**
 * An index outside items throws, so the list passed here must be the one whose size is given as
 * count.
 */
internal class ItemKey<T : Any>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    /** Key of the item at [index]. */
    override fun invoke(index: Int): Any = key(items[index])
}
