package com.raltazo.app

/**
 * The bought items a clear removed from one list, kept so that undo can add them again.
 */
data class ClearedShoppingItemsUndo(
    val listId: String,
    val items: List<ShoppingListItem>,
)
