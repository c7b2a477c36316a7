/*
 * Empties the shared store-filter selection by assigning a new empty list, so readers of the state
 * see the change.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentClearStoreFilters(
    private val selectedStoreFilters: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedStoreFilters.value = emptyList<String>()
    }
}
