/*
 * Stores the chosen sort mode string into shared state exactly as given, without checking it.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentSortModeChanged(
    private val sortModeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        sortModeState.value = value
    }
}
