package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Turns the selected-stores filter on; repeated calls change nothing further.
 */
internal class ShowOnlySelectedStoresOn(
    val showOnlySelectedStores: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showOnlySelectedStores.value = true
    }
}
