/*
 * Click handler that stages a shopping list for deletion by recording its id and name in shared
 * state. Nothing is deleted here.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class PendingDeleteClick(
    private val summary: ShoppingListSummary,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectForDelete()
    }

    private fun selectForDelete() {
        // Id and name are written together so that readers of both see the same list.
        pendingDeleteListId.value = summary.listId
        pendingDeleteListName.value = summary.name
    }
}
