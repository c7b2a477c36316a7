package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Closes the overflow menu without choosing an item.
 *
 * [invoke] sets [showMenu] to false.
 */
internal class CloseMenuAction(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Calling this while the menu is already hidden leaves the state unchanged.
     */
    override fun invoke() {
        // Hide the menu when the user dismisses it without picking an item.
        showMenu.value = false
    }
}
