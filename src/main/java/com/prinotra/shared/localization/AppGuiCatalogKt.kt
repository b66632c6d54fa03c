/*
 * Build a seed's context description through DomainTermContext, either with no domain terms (base)
 * or with the seed's own refs (final).
 */
@file:JvmName("AppGuiCatalogKt")

package com.prinotra.shared.localization

import com.prinotra.shared.translation.DomainTermContext

fun GuiCatalogSeed.baseContextDescription(): String {
    return DomainTermContext.augmentElementContext(contextDescription, emptyList())
}

fun GuiCatalogSeed.finalContextDescription(): String {
    return DomainTermContext.augmentElementContext(contextDescription, domainTermRefs)
}
