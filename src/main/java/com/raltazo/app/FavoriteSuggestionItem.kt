/*
 * Renders the chip for one lazy-list index of favoriteSuggestions; a click calls
 * onSuggestionPicked with that suggestion.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FavoriteSuggestionItem(
    private val favoriteSuggestions: List<ShoppingListItemSuggestion>,
    private val onSuggestionPicked: (ShoppingListItemSuggestion) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val suggestion = favoriteSuggestions[index]
        // The second argument is always true here, in the slot where VisibleSuggestionItem passes
        // its looked-up favorite flag.
        ElevatedSuggestionChip(
            suggestion,
            true,
            { onSuggestionPicked(suggestion) }
        )
    }
}
