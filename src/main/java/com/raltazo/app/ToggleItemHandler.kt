/*
 * Reports the new checked state for the item's id, then closes the row, in that order.
 */
package com.raltazo.app

internal class ToggleItemHandler(
    private val onToggleItem: (String, Boolean) -> Unit,
    private val item: ShoppingListItem,
    private val closeRow: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggleItem(item.itemId, checked)
        closeRow()
    }
}
