/*
 * Click action that selects the captured list by writing its listId into the shared selection
 * state.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class SelectListAction(
    private val list: ShoppingListSummary,
    private val selectedListId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedListId.value = list.listId
    }
}
