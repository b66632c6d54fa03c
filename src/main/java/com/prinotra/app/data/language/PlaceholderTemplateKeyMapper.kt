/*
 * Maps a GUI element row to its key for the placeholder template key list.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity

internal object PlaceholderTemplateKeyMapper : (GuiElementEntity) -> String {
    override fun invoke(row: GuiElementEntity): String = row.key
}
