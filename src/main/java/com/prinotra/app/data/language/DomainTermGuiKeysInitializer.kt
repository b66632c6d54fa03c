/*
 * Collects the keys of catalog seeds that have at least one domain term reference. Duplicate keys
 * are dropped and the rest are sorted in case-sensitive String order.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.localization.AppGuiCatalog

internal object DomainTermGuiKeysInitializer : () -> List<String> {
    override fun invoke(): List<String> =
        AppGuiCatalog.loadSeeds()
            .asSequence()
            .filter(DomainTermRefsNotEmptyFilter)
            .map(DomainTermSeedKeyMapper)
            .distinct()
            .sorted()
            .toList()
}

internal fun createDomainTermGuiKeys(): List<String> = DomainTermGuiKeysInitializer()
