/*
 * Fills the item form from a chosen suggestion. The name is always replaced, but quantity, unit
 * and store keep their current values when the suggestion gives blank ones.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class SuggestionSelectHandler(
    private val itemName: MutableState<String>,
    private val quantity: MutableState<String>,
    private val unit: MutableState<String>,
    private val store: MutableState<String>
) : (ShoppingListItemSuggestion) -> Unit {
    override fun invoke(suggestion: ShoppingListItemSuggestion) {
        itemName.value = suggestion.name
        // For example, if the formatted quantity is blank, an existing "3" is kept.
        quantity.value = formatQuantityInput(suggestion.quantity).ifBlank { quantity.value }
        unit.value = suggestion.unit.orEmpty().ifBlank { unit.value }
        store.value = suggestion.store.orEmpty().ifBlank { store.value }
    }
}
