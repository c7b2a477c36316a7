/*
 * Builds a click handler that passes this list's id to the open callback.
 */
package com.raltazo.app

fun openListClick(onOpenList: (String) -> Unit, item: ShoppingListSummary): () -> Unit {
    return {
        onOpenList(item.listId)
    }
}
