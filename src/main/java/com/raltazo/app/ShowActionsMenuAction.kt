/*
 * Opens the actions menu by setting the shared showActionsMenu state to true.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShowActionsMenuAction(
    private val showActionsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showActionsMenu.value = true
    }
}
