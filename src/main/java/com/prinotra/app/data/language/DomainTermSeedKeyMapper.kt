/*
 * Maps a catalog seed to its key for the domain term key list.
 */
package com.prinotra.app.data.language

import com.prinotra.shared.localization.GuiCatalogSeed

internal object DomainTermSeedKeyMapper : (GuiCatalogSeed) -> String {
    override fun invoke(s: GuiCatalogSeed): String = s.key
}
