package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Turns the selected-stores filter off; repeated calls change nothing further.
 */
internal class ShowOnlySelectedStoresOff(
    val showOnlySelectedStores: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showOnlySelectedStores.value = false
    }
}
