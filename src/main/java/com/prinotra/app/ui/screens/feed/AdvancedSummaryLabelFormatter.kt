/*
 * Prefixes an integer with P to form a label, e.g. 3 gives P3.
 */
package com.prinotra.app.ui.screens.feed

private object AdvancedSummaryLabelFormatter : (Int) -> CharSequence {
    override fun invoke(value: Int): CharSequence = "P$value"
}
