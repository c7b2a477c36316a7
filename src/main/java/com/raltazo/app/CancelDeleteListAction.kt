package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class CancelDeleteListAction(
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    /**
     * Same reset that confirm leaves behind, but nothing is deleted: clears the pending delete
     * without calling onDeleteList.
     */
    override fun invoke() {
        pendingDeleteListId.value = null
        pendingDeleteListName.value = ""
    }
}
