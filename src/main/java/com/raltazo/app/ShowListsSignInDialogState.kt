package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether the lists sign-in dialog is visible. */
internal object ShowListsSignInDialogState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state starting false, so the dialog starts hidden.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
