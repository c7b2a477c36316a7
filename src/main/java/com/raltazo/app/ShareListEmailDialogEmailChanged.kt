/*
 * Stores each edited email text into shared state, keeping at most its first 255 characters.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShareListEmailDialogEmailChanged(
    private val emailInput: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        emailInput.value = value.take(255)
    }
}
