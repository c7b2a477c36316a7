package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Opens the overflow menu of the shopping lists screen.
 *
 * [invoke] sets [showMenu] to true.
 */
internal class OpenMenuAction(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only opens the menu; CloseMenuAction and the menu-item actions hide it again.
     */
    override fun invoke() {
        // Reveal the overflow menu.
        showMenu.value = true
    }
}
