/*
 * Fills the item form from a picked suggestion, writing into five shared field states.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingListItemSuggestionApplier(
    private val nameState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val storeState: MutableState<String>,
    private val priceState: MutableState<String>
) : (ShoppingListItemSuggestion) -> Unit {
    override fun invoke(suggestion: ShoppingListItemSuggestion) {
        // The name is always replaced, even by a blank suggestion.
        nameState.value = suggestion.name
        // Blank suggested values keep what the user has already entered
        val suggestedQuantity = formatQuantityInput(suggestion.quantity)
        quantityState.value = suggestedQuantity.ifBlank { quantityState.value }
        unitState.value = suggestion.unit.orEmpty().ifBlank { unitState.value }
        storeState.value = suggestion.store.orEmpty().ifBlank { storeState.value }
        // Unlike the three fields above, price has no blank fallback and always takes the
        // formatted suggestion.
        priceState.value = formatPriceInput(suggestion.price)
    }
}
