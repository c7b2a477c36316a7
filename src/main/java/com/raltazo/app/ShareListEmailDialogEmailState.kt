/*
 * Returns a new mutable text state, starting as an empty string, on every call.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShareListEmailDialogEmailState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
