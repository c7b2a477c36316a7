package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether the pending invites dialog is visible. */
internal object ShowPendingInvitesDialogState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state starting false, so the dialog starts hidden.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
