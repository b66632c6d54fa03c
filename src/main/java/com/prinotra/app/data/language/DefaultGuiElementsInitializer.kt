/*
 * Builds the default GUI element rows by loading the seeds from AppGuiCatalog and turning each
 * seed into one GuiElementEntity, in seed order. The seeds are reloaded on every call. The entity
 * keeps the final context description as its active value and the base description as its seed
 * value.
 */
package com.prinotra.app.data.language

import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.shared.localization.AppGuiCatalog
import com.prinotra.shared.localization.baseContextDescription
import com.prinotra.shared.localization.finalContextDescription

internal object DefaultGuiElementsInitializer : () -> List<GuiElementEntity> {
    override fun invoke(): List<GuiElementEntity> =
        AppGuiCatalog.loadSeeds().map { s ->
            GuiElementEntity(
                key = s.key,
                contextDescription = s.finalContextDescription(),
                androidResourceId = s.androidResourceId,
                englishText = s.englishText,
                seedContextDescription = s.baseContextDescription(),
            )
        }
}

internal fun createDefaultGuiElements(): List<GuiElementEntity> = DefaultGuiElementsInitializer()
