/*
 * Selects every store by writing each option's key, in option order, into the shared filter list.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentSelectAllStores(
    private val storeOptions: List<StoreFilterOption>,
    private val selectedStoreFilters: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedStoreFilters.value = storeOptions.map { it.key }
    }
}
