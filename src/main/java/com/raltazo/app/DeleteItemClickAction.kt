/*
 * Click callback that marks an item for deletion by copying its id and name into two Compose
 * states supplied by the caller.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class DeleteItemClickAction(
    private val item: ShoppingListItem,
    private val pendingDeleteItemId: MutableState<String?>,
    private val pendingDeleteItemName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteItemId.value = item.itemId
        pendingDeleteItemName.value = item.name
    }
}
