/*
 * Sets the add-sheet flag true, then requests suggestions for an empty prefix.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class OpenAddSheetAction(
    private val onLoadSuggestions: (prefix: String) -> Unit,
    private val showAddSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showAddSheet.value = true; onLoadSuggestions("") }
}
