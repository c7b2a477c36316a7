package com.raltazo.app

/**
 * Sends the inverse of the favorite state captured at construction.
 */
internal class FavoriteToggleAction(
    private val onToggleFavorite: (Boolean) -> Unit,
    private val isFavorite: Boolean
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(!isFavorite)
    }
}
