/*
 * Swaps the actions menu for the edit-list dialog: closes the menu, then opens the dialog through
 * shared state.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShowEditListDialogAction(
    private val showActionsMenu: MutableState<Boolean>,
    private val showEditListDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showActionsMenu.value = false
        showEditListDialog.value = true
    }
}
