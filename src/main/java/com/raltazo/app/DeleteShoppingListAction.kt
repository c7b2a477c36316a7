package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class DeleteShoppingListAction(
    val onDeleteList: (String) -> Unit,
    val pendingDeleteListId: MutableState<String?>,
    val pendingDeleteListName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        val listId = pendingDeleteListId.value
        if (listId != null && !listId.isBlank()) {
            onDeleteList(listId)
        }
        // Pending delete state is cleared even when the id is null or blank, so the confirmation
        // always closes.
        pendingDeleteListId.value = null
        pendingDeleteListName.value = ""
    }
}
