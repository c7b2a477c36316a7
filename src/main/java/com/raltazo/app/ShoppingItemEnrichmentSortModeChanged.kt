package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentSortModeChanged(
    private val selectedSortModeDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The mode is stored as given; nothing here checks it against known modes.
        selectedSortModeDelegate.value = it
    }
}
