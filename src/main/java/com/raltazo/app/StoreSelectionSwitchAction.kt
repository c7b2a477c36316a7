/*
 * Builds a switch callback that adds or removes one store's source id based on the checked value.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal fun storeSelectionSwitchAction(
    store: StoreCatalogEntry,
    pendingSelectedSourceIds: MutableState<List<String>>,
): (Boolean) -> Unit = { checked ->
    val current = pendingSelectedSourceIds.value
    pendingSelectedSourceIds.value =
        if (checked) {
            (current + store.sourceId).distinct()
        } else {
            // Removal drops every copy of the id.
            current.filterNot { it == store.sourceId }
        }
}
