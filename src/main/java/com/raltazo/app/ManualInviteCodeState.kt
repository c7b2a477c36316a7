/*
 * Factory returning a new observable invite code state, starting empty, on each call.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Invite code entered manually. */
internal object ManualInviteCodeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
