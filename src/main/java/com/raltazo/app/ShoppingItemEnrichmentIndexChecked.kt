/*
 * Makes this row's index the selected one when checked; unchecking leaves the current selection as
 * it is.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentIndexChecked(
    private val index: Int,
    private val selectedIndex: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) selectedIndex.value = index
    }
}
