/*
 * Stores each new note text into the shared state, cut to 280 characters.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class NoteInputLimiter(
    private val noteState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        noteState.value = value.take(280)
    }
}
