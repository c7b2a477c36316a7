/*
 * Builds a handler that shows pending invites when Google is linked, or the sign-in prompt
 * otherwise; the link status is fixed when the handler is built.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

fun pendingInvitesClick(
    googleLinked: Boolean,
    showPendingInvitesDialog: MutableState<Boolean>,
    showListsSignInDialog: MutableState<Boolean>,
): () -> Unit {
    return {
        if (googleLinked) {
            showPendingInvitesDialog.value = true
        } else {
            showListsSignInDialog.value = true
        }
    }
}
