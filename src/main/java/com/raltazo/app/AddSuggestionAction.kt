/*
 * Turns a suggestion into a no-argument click callback that adds it through onAddItem.
 */
package com.raltazo.app

internal class AddSuggestionAction(
    private val onAddItem: (String, String, String, String, String, String) -> Unit,
    private val suggestion: ShoppingListItemSuggestion,
) : () -> Unit {
    override fun invoke() {
        // A blank quantity becomes "1", a null or blank unit becomes "pcs", a null store becomes
        // empty, and the last argument is always empty.
        onAddItem(
            suggestion.name,
            formatQuantityInput(suggestion.quantity).ifBlank { "1" },
            suggestion.unit?.ifBlank { null } ?: "pcs",
            suggestion.store ?: "",
            formatPriceInput(suggestion.price),
            "",
        )
    }
}
