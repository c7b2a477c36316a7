/*
 * Supplies a fresh mutable flag starting false, so each call yields independent state.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NotificationPermissionRequestedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(value = false)
}
