/*
 * Defines fixed string values for action and grouping mode selections.
 */
package com.prinotra.app.ui.screens.feed

const val ACTION_MODE_HAS = "HAS_ACTIONS"

const val ACTION_MODE_NONE = "NO_ACTIONS"

const val GROUPING_MODE_IS = "IS_GROUPING"

const val GROUPING_MODE_NOT = "NOT_GROUPING"
