/*
 * Stores each new store name into the shared state, cut to 80 characters.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class StoreChangeLimited(
    private val storeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        storeState.value = value.take(80)
    }
}
