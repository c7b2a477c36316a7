package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteListAction(
    private val onDeleteList: (String) -> Unit,
    private val onBack: () -> Unit,
    private val pendingDeleteListId: MutableState<String?>,
    private val pendingDeleteListName: MutableState<String>
) : () -> Unit {
    /**
     * Without onBack, so the screen stays where it is after a delete.
     * A null or blank id skips the delete. The pending state is still cleared, so the prompt
     * closes either way.
     */
    constructor(
        onDeleteList: (String) -> Unit,
        pendingDeleteListIdState: MutableState<String?>,
        pendingDeleteListNameState: MutableState<String>
    ) : this(onDeleteList, {}, pendingDeleteListIdState, pendingDeleteListNameState)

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
