/*
 * Click callback that inverts listViewExpanded on each call, toggling between expanded and
 * collapsed.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ToggleListViewExpandedAction(
    private val listViewExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        listViewExpanded.value = !listViewExpanded.value
    }
}
