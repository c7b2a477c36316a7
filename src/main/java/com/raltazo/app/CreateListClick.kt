/*
 * Builds a click handler for creating a list that opens the create dialog when Google is linked,
 * or the sign-in prompt otherwise.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

fun createListClick(
    googleLinked: Boolean,
    showCreateListDialog: MutableState<Boolean>,
    showListsSignInDialog: MutableState<Boolean>,
): () -> Unit {
    return {
        if (googleLinked) {
            showCreateListDialog.value = true
        } else {
            showListsSignInDialog.value = true
        }
    }
}
