/*
 * Builds a handler that flips one store's membership, using the selected flag given at creation.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal fun storeSelectionToggleAction(
    selected: Boolean,
    store: StoreCatalogEntry,
    pendingSelectedSourceIds: MutableState<List<String>>,
): () -> Unit = {
    val current = pendingSelectedSourceIds.value
    pendingSelectedSourceIds.value =
        if (selected) {
            // Removal drops every copy of the id.
            current.filterNot { it == store.sourceId }
        } else {
            (current + store.sourceId).distinct()
        }
}
