package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Stores the quantity text exactly as typed, with no filtering.
 */
internal class QuantityChangeHandler(
    private val quantityState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(updated: String) {
        quantityState.value = updated
    }
}
