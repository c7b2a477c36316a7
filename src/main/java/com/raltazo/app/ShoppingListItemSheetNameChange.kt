package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingListItemSheetNameChange(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Caps the name at 220 UTF-16 chars. A 300-char paste keeps only the first 220.
        nameState.value = it.take(220)
    }
}
