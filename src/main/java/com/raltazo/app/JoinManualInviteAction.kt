package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class JoinManualInviteAction(
    val onJoinShoppingList: (String) -> Unit,
    val manualInviteCode: MutableState<String>,
    val showPendingInvitesDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        val code = manualInviteCode.value.trim()
        // Blank or whitespace-only codes do nothing: the field keeps its text and the dialog stays
        // open.
        if (!code.isBlank()) {
            onJoinShoppingList(code)
            manualInviteCode.value = ""
            showPendingInvitesDialog.value = false
        }
    }
}
