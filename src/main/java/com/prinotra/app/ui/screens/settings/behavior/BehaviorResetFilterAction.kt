/*
 * Resets every specific filter held in the seven MutableState fields it receives. The query
 * becomes empty, the handling set becomes empty, and the five boolean flags become false. Each
 * write goes through its own setter, one after another, and readers in the composition see the
 * cleared values when they next recompose.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorResetFilterAction(
    private val specificFilterQuery: MutableState<String>,
    private val specificFilterHandlings: MutableState<Set<SpecificNotificationHandling>>,
    private val specificFilterEnabledOnly: MutableState<Boolean>,
    private val specificFilterDisabledOnly: MutableState<Boolean>,
    private val specificFilterSkipOutbound: MutableState<Boolean>,
    private val specificFilterForceOutbound: MutableState<Boolean>,
    private val specificFilterKeepUntilManual: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setSpecificFilterQuery(
            specificFilterQuery = specificFilterQuery,
            query = "",
        )
        // The state is replaced with emptySet rather than changed in place, so the MutableState
        // receives a new value.
        setSpecificFilterHandlings(
            specificFilterHandlings = specificFilterHandlings,
            handlings = emptySet<SpecificNotificationHandling>(),
        )
        // Both enabledOnly and disabledOnly are cleared, so after a reset neither restriction is
        // set.
        setSpecificFilterEnabledOnly(
            specificFilterEnabledOnly = specificFilterEnabledOnly,
            enabledOnly = false,
        )
        setSpecificFilterDisabledOnly(
            specificFilterDisabledOnly = specificFilterDisabledOnly,
            disabledOnly = false,
        )
        setSpecificFilterSkipOutbound(
            specificFilterSkipOutbound = specificFilterSkipOutbound,
            skipOutbound = false,
        )
        setSpecificFilterForceOutbound(
            specificFilterForceOutbound = specificFilterForceOutbound,
            forceOutbound = false,
        )
        setSpecificFilterKeepUntilManual(
            specificFilterKeepUntilManual = specificFilterKeepUntilManual,
            keepUntilManual = false,
        )
    }
}
