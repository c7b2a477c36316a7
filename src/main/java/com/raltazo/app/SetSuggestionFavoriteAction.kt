/*
 * Adapts a suggestion into a one-argument callback that passes its name, normalized name and the
 * requested favorite flag to onSetFavoriteShoppingItem.
 */
package com.raltazo.app

internal class SetSuggestionFavoriteAction(
    private val onSetFavoriteShoppingItem: (String, String?, Boolean) -> Unit,
    private val suggestion: ShoppingListItemSuggestion,
) : (Boolean) -> Unit {
    override fun invoke(nextFavorite: Boolean) {
        onSetFavoriteShoppingItem(
            suggestion.name,
            suggestion.normalizedName,
            nextFavorite,
        )
    }
}
