/*
 * Closes the actions menu and records the list's id and name as the pending delete for the confirm
 * prompt.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class PrepareDeleteListAction(
    private val detail: ShoppingListDetail?,
    private val showActionsMenu: MutableState<Boolean>,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showActionsMenu.value = false
        // A null detail leaves a null id, so confirm deletes nothing.
        pendingDeleteListId.value = detail?.listId
        pendingDeleteListName.value = detail?.name ?: ""
    }
}
