/*
 * Opens one card's overflow menu by storing that card's list id as the shared expanded-menu id.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ExpandListMenuAction(
    private val item: ShoppingListSummary,
    private val expandedListMenuId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedListMenuId.value = item.listId
    }
}
