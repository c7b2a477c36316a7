package com.raltazo.app

import androidx.compose.runtime.MutableState

private class CancelDeleteListAction(
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    /**
     * Same reset that confirm leaves behind, but nothing is deleted.
     */
    override fun invoke() {
        pendingDeleteListId.value = null
        pendingDeleteListName.value = ""
    }
}
