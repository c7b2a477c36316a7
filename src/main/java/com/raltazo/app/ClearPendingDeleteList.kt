package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Cancels a pending delete by clearing id and name without calling any callback.
 */
internal class ClearPendingDeleteList(
    val pendingDeleteListId: MutableState<String?>,
    val pendingDeleteListName: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteListId.value = null
        pendingDeleteListName.value = ""
    }
}
