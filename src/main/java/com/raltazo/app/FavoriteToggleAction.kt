/*
 * Click action that always requests the opposite of the favourite flag captured at construction.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class FavoriteToggleAction(
    private val onToggleFavorite: (Boolean) -> Unit,
    private val isFavorite: Boolean
) : () -> Unit {
    /**
     * Adapts a name-keyed setter by reading the item name at toggle time and passing null as its
     * second argument.
     */
    constructor(
        onSetFavorite: (String, String?, Boolean) -> Unit,
        isFavorite: Boolean,
        itemName: MutableState<String>
    ) : this({ favorite -> onSetFavorite(itemName.value, null, favorite) }, isFavorite)

    override fun invoke() {
        onToggleFavorite(!isFavorite)
    }
}
