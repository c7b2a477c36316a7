package com.raltazo.app

/**
 * File-private, so only code in this file builds these titled groups of suggestions.
 */
private data class RepeatSuggestionSection(
        val title: String,
        val items: List<ShoppingListItemSuggestion>,
)
