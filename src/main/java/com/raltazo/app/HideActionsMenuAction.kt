/*
 * Closes the actions menu by setting the shared showActionsMenu state to false.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class HideActionsMenuAction(
    private val showActionsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showActionsMenu.value = false
    }
}
