package com.raltazo.app

import androidx.compose.runtime.MutableState

private class FavoriteToggleAction(
    private val onSetFavorite: (String, String?, Boolean) -> Unit,
    private val isFavorite: Boolean,
    private val itemName: MutableState<String>
) : () -> Unit {
    /**
     * Sends the negation of isFavorite as fixed at construction; second argument always null.
     */
    override fun invoke() {
        onSetFavorite(itemName.value, null, !isFavorite)
    }
}
