package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class CancelDeleteListAction(
    private val pendingDeleteListIdState: MutableState<String?>,
    private val pendingDeleteListNameState: MutableState<String>
) : () -> Unit {
    /**
     * Clears the pending delete without calling onDeleteList.
     */
    override fun invoke() {
        pendingDeleteListIdState.value = null
        pendingDeleteListNameState.value = ""
    }
}
