package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Whether the lists sign-in dialog is visible. */
internal object ShowListsSignInDialogState : Lambda<MutableState<Boolean>>(0), Function0<MutableState<Boolean>> {
    /**
     * Each call returns a new state starting false, so the dialog starts hidden.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
