package com.raltazo.app

import androidx.compose.runtime.MutableState

private class QuantityChangeHandler(
    private val quantity: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stores the text as typed, with no length cap or numeric check.
        quantity.value = value
    }
}
