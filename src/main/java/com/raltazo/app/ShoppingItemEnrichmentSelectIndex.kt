/*
 * Makes this row's index the selected one on every call, with no checked-state condition.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingItemEnrichmentSelectIndex(
    private val index: Int,
    private val selectedIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedIndex.value = index
    }
}
