/*
 * On invoke, passes the current email text to onConfirm trimmed, so a whitespace-only entry
 * arrives empty.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShareListEmailDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val emailState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(emailState.value.trim())
    }
}
