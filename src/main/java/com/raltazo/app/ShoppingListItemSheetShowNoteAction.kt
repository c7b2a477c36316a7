/*
 * Sets the note-visibility state to true, so calling it again changes nothing.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShoppingListItemSheetShowNoteAction(
    private val showNoteState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNoteState.value = true
    }
}
