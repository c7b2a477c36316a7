/*
 * Draws a wrapping row of store filter tags whose selection lives in the shared
 * selectedStoreFilter state. The "All stores" tag comes first, then "Unassigned store" when
 * hasUnassignedStoreItems is set, then one tag per available store in list order. Clicking a tag
 * writes its value into the state, which highlights the matching tag on recomposition.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class StoreFilterSectionContent(
    private val availableStores: List<String>,
    private val hasUnassignedStoreItems: Boolean,
    private val detail: ShoppingListDetail,
    private val selectedStoreFilter: MutableState<String>,
    private val storeSubtotals: Map<String, StoreSubtotalMetric>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // With no stores and no unassigned items nothing is drawn, so a lone "All stores" tag
        // never appears.
        if (availableStores.isNotEmpty() || hasUnassignedStoreItems) {
            // When no cost label can be built, the "All stores" subtitle falls back to a count: 1
            // item gives "1 item" and 3 give "3 items".
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "__all_stores__" and "__unassigned_store__" are sentinel filter values, not store names
                StoreFilterTag(
                    label = tr("All stores", "Vse trgovine"),
                    subtitle = buildItemsEstimatedCostLabel(detail.items)
                        ?: "${detail.items.size} ${if (detail.items.size == 1) "item" else "items"}",
                    selected = selectedStoreFilter.value == "__all_stores__",
                    onClick = { selectedStoreFilter.value = "__all_stores__" },
                )
                // The subtitle key is the literal "unassigned", and a missing map entry leaves the
                // subtitle null.
                if (hasUnassignedStoreItems) {
                    StoreFilterTag(
                        label = tr("Unassigned store", "Nedodeljena trgovina"),
                        subtitle = storeSubtotals["Unassigned".lowercase(Locale.US)]?.value,
                        selected = selectedStoreFilter.value == "__unassigned_store__",
                        onClick = { selectedStoreFilter.value = "__unassigned_store__" },
                    )
                }
                // Subtotal keys are lowercased with Locale.US, and selection compares
                // case-insensitively, so a stored filter "market" still highlights the tag
                // "Market".
                availableStores.forEach { store ->
                    StoreFilterTag(
                        label = store,
                        subtitle = storeSubtotals[store.lowercase(Locale.US)]?.value,
                        selected = selectedStoreFilter.value.equals(store, ignoreCase = true),
                        onClick = { selectedStoreFilter.value = store },
                    )
                }
            }
        }
    }
}
