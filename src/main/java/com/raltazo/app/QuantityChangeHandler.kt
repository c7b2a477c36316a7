/*
 * Writes each quantity edit into the shared state unchanged, without trimming or validation.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class QuantityChangeHandler(
    private val quantity: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        quantity.value = value
    }
}
