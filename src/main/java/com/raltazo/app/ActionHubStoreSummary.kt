/*
 * Shows a wrapping row of three metric pills: selected stores against all available stores, saved
 * shopping lists, and active price alerts. Only the store pill reacts to taps, and it sets the
 * shared picker flag so the caller can open the store picker.
 */
package com.raltazo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ActionHubStoreSummary(
    selectedStoreIds: Set<String>,
    availableStores: List<StoreCatalogEntry>,
    showStorePicker: MutableState<Boolean>,
    state: SearchUiState
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The value reads as selected over total, so 3 chosen of 7 gives "3/7"; this pill only
        // sets the flag to true and never resets it.
        MetricPill(
            tr("Selected stores", "Izbrane trgovine"),
            "${selectedStoreIds.size}/${availableStores.size}",
            modifier = Modifier.clickable { showStorePicker.value = true },
            highlighted = true
        )
        MetricPill(tr("Saved lists"), state.shoppingLists.size.toString())
        MetricPill(tr("Tracked alerts"), state.activePriceAlerts.size.toString())
    }
}
