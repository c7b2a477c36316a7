package com.raltazo.app

/**
 * A titled group of suggestions for the list detail screen.
 */
internal data class RepeatSuggestionSection(
        val title: String,
        val items: List<ShoppingListItemSuggestion>,
)
