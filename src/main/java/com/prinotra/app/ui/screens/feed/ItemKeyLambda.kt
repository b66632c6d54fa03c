/*
 * Maps a list index to that item's key through the key function.
 */
package com.prinotra.app.ui.screens.feed

class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {

    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
