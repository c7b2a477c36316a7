package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteListAction(
    private val onDeleteList: (String) -> Unit,
    private val pendingDeleteListIdState: MutableState<String?>,
    private val pendingDeleteListNameState: MutableState<String>
) : () -> Unit {
    /**
     * A null or blank id skips the delete. The pending state is still cleared, so the prompt
     * closes either way.
     */
    override fun invoke() {
        val id = pendingDeleteListIdState.value
        if (!id.isNullOrBlank()) onDeleteList(id)
        pendingDeleteListIdState.value = null
        pendingDeleteListNameState.value = ""
    }
}
