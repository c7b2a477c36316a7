/*
 * Shows the text for an empty store list, choosing the wording from the showOnlySelectedStores
 * flag.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun EmptyStoresMessage(
    showOnlySelectedStores: MutableState<Boolean>,
) {
    // Reading the state's value here recomposes the message when the flag flips; when true, the
    // hint points toward widening to all stores.
    val message = if (showOnlySelectedStores.value) {
        tr(
            "No selected stores match this search. Switch to Browse all to widen the list.",
            "Nobena izbrana trgovina ne ustreza iskanju. Preklopi na Vse trgovine za širši pogled.",
        )
    } else {
        tr("No stores match the current filters.", "Nobena trgovina ne ustreza trenutnim filtrom.")
    }
    Text(
        text = message,
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
