/*
 * Kinds of filter section that a selector can require.
 */
package com.prinotra.app.ui.components.filters

enum class FilterSelectorSectionType { TEXT, EXTENDED, STATE
}
