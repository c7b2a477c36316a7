/*
 * Builds a handler that replaces the pending selection with every available store's source id, in
 * list order.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal fun selectAllStoresAction(
    availableStores: List<StoreCatalogEntry>,
    pendingSelectedSourceIds: MutableState<List<String>>,
): () -> Unit = {
    pendingSelectedSourceIds.value = availableStores.map { it.sourceId }
}
