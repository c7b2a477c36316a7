/*
 * Writes edited name text into the name state, keeping only its first 220 characters.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingListItemSheetNameChange(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // A 250-character paste is stored as its first 220 characters, while shorter text is
        // stored unchanged.
        nameState.value = value.take(220)
    }
}
