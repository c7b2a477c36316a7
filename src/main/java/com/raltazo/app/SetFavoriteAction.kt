/*
 * Flips favorite status: the name is read at tap time, but the flag is fixed at construction.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class SetFavoriteAction(
    private val onSetFavorite: (String, String?, Boolean) -> Unit,
    private val isFavorite: Boolean,
    private val nameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSetFavorite(nameState.value, null, !isFavorite)
    }
}
