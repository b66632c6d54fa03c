/*
 * Click action that sets the shared rule-origin MutableState to ObjectOriginView.USER through
 * setSpecificRuleOriginView. It is the counterpart of BehaviorSystemOriginAction, which writes
 * SYSTEM.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorUserOriginAction(
    private val specificRuleOriginView: MutableState<ObjectOriginView>,
) : Function0<Unit> {
    override fun invoke() {
        setSpecificRuleOriginView(
            specificRuleOriginView = specificRuleOriginView,
            originView = ObjectOriginView.USER,
        )
    }
}
