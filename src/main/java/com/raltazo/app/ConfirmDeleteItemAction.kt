/*
 * Confirms a pending item delete, then clears the shared pending id and name state.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteItemAction(
    private val onDeleteItem: (String) -> Unit,
    private val pendingDeleteItemId: MutableState<String?>,
    private val pendingDeleteItemName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A null or blank id skips onDeleteItem; the clearing below still runs.
        pendingDeleteItemId.value?.takeIf { id -> id.isNotBlank() }?.let(onDeleteItem)
        pendingDeleteItemId.value = null
        pendingDeleteItemName.value = ""
    }
}
