package com.raltazo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Items of the store type filter menu: one entry that clears the selection,
 * then one toggleable entry per available store kind.
 */
@Composable
internal fun ColumnScope.StoreKindDropdownContent(
    selectedStoreKinds: MutableState<List<String>>,
    availableStoreKinds: List<String>,
) {
    // Clears every selection. This item cannot close the menu because the expanded flag is not
    // passed in.
    DropdownMenuItem(
        text = { Text("All") },
        onClick = { selectedStoreKinds.value = emptyList() },
    )
    for (storeKind in availableStoreKinds) {
        // Read during composition, so the check mark follows the state. The click handler uses
        // this captured value, which is refreshed on each recomposition.
        val selected = selectedStoreKinds.value.contains(storeKind)
        DropdownMenuItem(
            text = { Text(storeKind) },
            // Toggles this store kind in the selection
            onClick = {
                selectedStoreKinds.value = if (selected) {
                    selectedStoreKinds.value - storeKind
                } else {
                    // Appended only when absent, so this toggle adds no duplicate. The list keeps
                    // selection order, not menu order.
                    selectedStoreKinds.value + storeKind
                }
            },
            trailingIcon = {
                if (selected) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            },
        )
    }
}
