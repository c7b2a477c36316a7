/*
 * Cancels a pending item delete by clearing the shared id and name state, without calling any
 * delete callback.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class CancelDeleteItemAction(
    private val pendingDeleteItemId: MutableState<String?>,
    private val pendingDeleteItemName: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteItemId.value = null
        pendingDeleteItemName.value = ""
    }
}
