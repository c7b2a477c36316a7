/*
 * Adds or removes one store key in the shared filters; adding a key already present never
 * duplicates it, and removal drops every copy.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentStoreFilterToggled(
    private val selectedStoreFilters: MutableState<List<String>>,
) : (String, Boolean) -> Unit {
    override fun invoke(storeKey: String, selected: Boolean) {
        selectedStoreFilters.value = if (selected) (selectedStoreFilters.value + storeKey).distinct() else selectedStoreFilters.value.filterNot { it == storeKey }
    }
}
