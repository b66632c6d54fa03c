/*
 * Predicate that keeps a catalog seed only when its domainTermRefs collection has at least one
 * entry.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.localization.GuiCatalogSeed

internal object DomainTermRefsNotEmptyFilter : (GuiCatalogSeed) -> Boolean {
    override fun invoke(s: GuiCatalogSeed): Boolean = s.domainTermRefs.isNotEmpty()
}
