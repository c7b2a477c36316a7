/*
 * When invoked, reads the current values of six string states and passes them to the onConfirm
 * callback in a fixed order.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingListItemSheetConfirmAction(
    private val onConfirm: (
        String,
        String,
        String,
        String,
        String,
        String
    ) -> Unit,
    private val nameState: MutableState<String>,
    private val quantityState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val storeState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val noteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The values are read when this runs, not when the object is built, so later edits are
        // included. All six are plain strings, so the order name, quantity, unit, store, price,
        // note must match onConfirm's parameters.
        onConfirm(
            nameState.value,
            quantityState.value,
            unitState.value,
            storeState.value,
            priceState.value,
            noteState.value
        )
    }
}
