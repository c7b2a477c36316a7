/*
 * Wraps the list selection and item fields in a click action that reads their current values only
 * when invoked and passes them to the add-to-existing callback.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class AddToExistingAction(
    private val onAddToExisting: (String, String, String, String, String) -> Unit,
    private val selectedListId: MutableState<String>,
    private val itemName: MutableState<String>,
    private val quantity: MutableState<String>,
    private val unit: MutableState<String>,
    private val store: MutableState<String>
) : () -> Unit {
    /**
     * Values are read at call time, so any edits made after construction are included.
     */
    override fun invoke() {
        onAddToExisting(
            selectedListId.value,
            itemName.value,
            quantity.value,
            unit.value,
            store.value
        )
    }
}
