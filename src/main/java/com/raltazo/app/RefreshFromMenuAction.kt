/*
 * Menu refresh entry: closes the actions menu first, then calls onRefresh.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class RefreshFromMenuAction(
    private val onRefresh: () -> Unit,
    private val showActionsMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showActionsMenu.value = false
        onRefresh()
    }
}
