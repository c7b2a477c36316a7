/*
 * Builds a click handler that marks this list as being edited by storing its id.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

fun editListClick(item: ShoppingListSummary, editingListId: MutableState<String?>): () -> Unit {
    return {
        editingListId.value = item.listId
    }
}
