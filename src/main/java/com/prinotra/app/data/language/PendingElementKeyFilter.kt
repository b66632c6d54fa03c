/*
 * Predicate that accepts a GUI element only when its key is in the set given at construction;
 * matching is exact and case-sensitive.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity

internal class PendingElementKeyFilter(
    private val pendingKeys: Set<String>,
) : (GuiElementEntity) -> Boolean {
    override fun invoke(element: GuiElementEntity): Boolean = element.key in pendingKeys
}
