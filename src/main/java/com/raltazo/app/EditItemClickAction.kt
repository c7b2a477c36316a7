/*
 * Click callback that writes the item's id into editingItemId, replacing any id already there.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class EditItemClickAction(
    private val item: ShoppingListItem,
    private val editingItemId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingItemId.value = item.itemId
    }
}
