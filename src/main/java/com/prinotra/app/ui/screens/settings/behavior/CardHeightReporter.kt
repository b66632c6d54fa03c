/*
 * Records a card's measured pixel height in a shared map keyed by rule id, so each rule card's
 * latest height is kept.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.prinotra.app.data.notifications.rules.SpecificBehaviorRule

internal class CardHeightReporter(private val rule: SpecificBehaviorRule, private val cardHeightsPx: MutableState<Map<String, Float>>) : (IntSize) -> Unit {
    override fun invoke(it: IntSize) {
        // Only the height is used, and the width of the IntSize is ignored.
        val measuredHeight = it.height.toFloat()
        // Only write back when the stored height for this rule actually changed
        if (readCardHeightsPx(cardHeightsPx)[rule.id] != measuredHeight) {
            // Builds a new map rather than changing the old one, adding or replacing this rule's
            // entry, so {a=120.0} plus rule b at 80 becomes {a=120.0, b=80.0}.
            writeCardHeightsPx(cardHeightsPx, readCardHeightsPx(cardHeightsPx) + (rule.id to measuredHeight))
        }
    }
}
