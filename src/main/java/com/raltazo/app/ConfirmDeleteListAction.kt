package com.raltazo.app

import androidx.compose.runtime.MutableState

private class ConfirmDeleteListAction(
    private val onDeleteList: (String) -> Unit,
    private val onBack: () -> Unit,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null or blank id skips both delete and back navigation, but pending state is still
        // cleared below.
        pendingDeleteListId.value?.takeIf { id -> id.isNotBlank() }?.let { id ->
            onDeleteList(id)
            onBack()
        }
        pendingDeleteListId.value = null
        pendingDeleteListName.value = ""
    }
}
