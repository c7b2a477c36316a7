/*
 * Wraps the new list name and item fields in a click action that reads their current values only
 * when invoked and passes them to the create-and-add callback.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class CreateAndAddAction(
    private val onCreateAndAdd: (String, String, String, String, String) -> Unit,
    private val newListName: MutableState<String>,
    private val itemName: MutableState<String>,
    private val quantity: MutableState<String>,
    private val unit: MutableState<String>,
    private val store: MutableState<String>
) : () -> Unit {
    /**
     * Values are read at call time, so the latest typed name and item fields are used.
     */
    override fun invoke() {
        onCreateAndAdd(
            newListName.value,
            itemName.value,
            quantity.value,
            unit.value,
            store.value
        )
    }
}
