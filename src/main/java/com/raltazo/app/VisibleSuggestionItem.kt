/*
 * Renders the chip for one lazy-list index of visibleSuggestions, marking it favorite when its key
 * is in favoriteKeys; a click calls onSuggestionPicked with that suggestion.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VisibleSuggestionItem(
    private val visibleSuggestions: List<ShoppingListItemSuggestion>,
    private val favoriteKeys: Set<String>,
    private val onSuggestionPicked: (ShoppingListItemSuggestion) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val suggestion = visibleSuggestions[index]
        // A null key from shoppingFavoriteKey counts as not favorite.
        val isFavorite = shoppingFavoriteKey(suggestion.normalizedName, suggestion.name)
            ?.let { favoriteKeys.contains(it) }
            ?: false
        ElevatedSuggestionChip(
            suggestion,
            isFavorite,
            { onSuggestionPicked(suggestion) }
        )
    }
}
