/*
 * Each helper sets or returns the value of whatever Compose MutableState it is given, and the
 * generic type lets a holder of any type pass through. A write goes through state.value, so
 * composables that read that state during composition are recomposed. A read returns the value at
 * the moment of the call and, when made during composition, also subscribes the caller to later
 * writes.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.compose.runtime.MutableState

// Plain reads and writes of the linking screen's state holders, named after the state they touch.

internal fun <T> writeWizardStep(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeJoinRequestPayload(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeCompletionPayload(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeJoinErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeBrokerBootstrapErrorMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeLinkingStatusMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeCredentials(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeDebugNetworkIdUndoPrevious(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeIncludeDeviceName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeOutboundDeviceName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeScannerGuardActive(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowFirstConfirmation(state: MutableState<T>, value: T) { state.value = value }
/**
 * Outside composition this is a one-time read that subscribes nothing to later changes.
 */
internal fun <T> readCredentials(state: MutableState<T>): T = state.value
internal fun <T> readDebugNetworkIdUndoPrevious(state: MutableState<T>): T = state.value
internal fun <T> readOutboundDeviceName(state: MutableState<T>): T = state.value
