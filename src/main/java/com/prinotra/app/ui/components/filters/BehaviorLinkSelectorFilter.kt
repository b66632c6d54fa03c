package com.prinotra.app.ui.components.filters

/**
 * Narrows saved filters by whether a behavior rule is linked to them.
 */
enum class BehaviorLinkSelectorFilter { LINKED, NOT_LINKED }
