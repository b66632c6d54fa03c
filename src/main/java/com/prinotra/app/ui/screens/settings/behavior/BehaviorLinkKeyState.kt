/*
 * Creates a fresh nullable state for the behavior link filter key on each call, starting at null
 * so no link filter applies.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object BehaviorLinkKeyState : () -> MutableState<String?> {
    /** `null` means no Behavior Link filter. */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
