package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Invite code entered manually. */
internal object ManualInviteCodeState : Lambda<MutableState<String>>(0), Function0<MutableState<String>> {
    /**
     * Each call returns a new state holding an empty code, separate from others.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
