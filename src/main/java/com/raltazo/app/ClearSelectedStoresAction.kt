/*
 * Builds a click handler that empties the pending store selection.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal fun clearSelectedStoresAction(
    pendingSelectedSourceIds: MutableState<List<String>>,
): () -> Unit = {
    pendingSelectedSourceIds.value = emptyList()
}
