/*
 * Copies each store edit into the shared state as typed, with no length limit.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class StoreChangeHandler(
    private val store: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        store.value = value
    }
}
