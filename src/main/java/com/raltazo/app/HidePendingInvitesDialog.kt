package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Closes the pending invites dialog by setting its shown flag to false.
 */
internal class HidePendingInvitesDialog(
    val showPendingInvitesDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showPendingInvitesDialog.value = false
    }
}
