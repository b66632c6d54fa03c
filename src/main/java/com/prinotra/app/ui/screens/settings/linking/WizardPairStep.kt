/*
 * Two ordered values, First and Second, with no behavior of their own.
 */
package com.prinotra.app.ui.screens.settings.linking

internal enum class WizardPairStep {
    First,
    Second
}
