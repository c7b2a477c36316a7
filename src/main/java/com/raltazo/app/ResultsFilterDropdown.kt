package com.raltazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Two dropdowns side by side: the sort mode and the stores whose offers are shown. Each menu keeps
 * its own expanded state.
 */
@Composable
internal fun ResultsFilterDropdown(
    selectedSortLabel: String,
    selectedStoreLabels: List<String>,
    sortModes: List<ResultSortMode>,
    selectedSortKey: String,
    onSortChanged: (String) -> Unit,
    availableStoreFilters: List<StoreFilterOption>,
    selectedStoreKeys: Set<String>,
    onStoreToggle: (String, Boolean) -> Unit,
    onAllStores: () -> Unit,
    onClearStores: () -> Unit,
) {
    val sortExpanded = remember(calculation = ResultsFilterExpandedState)
    val storesExpanded = remember(calculation = ResultsFilterExpandedState)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.weight(1f)) {
            OutlinedButton(
                onClick = { sortExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(selectedSortLabel, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = sortExpanded.value,
                onDismissRequest = { sortExpanded.value = false },
            ) {
                sortModes.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = {
                            onSortChanged(option.key)
                            sortExpanded.value = false
                        },
                        trailingIcon = { ResultsFilterSelectedIcon(option, selectedSortKey) },
                    )
                }
            }
        }
        Box(modifier = Modifier.weight(1f)) {
            OutlinedButton(
                onClick = { storesExpanded.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    when {
                        selectedStoreLabels.isEmpty() -> tr("No stores", "Brez trgovin")
                        selectedStoreLabels.size == availableStoreFilters.size -> tr("All stores", "Vse trgovine")
                        else -> selectedStoreLabels.joinToString(", ")
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            // The menu stays open while stores are toggled, so several can be changed in one go.
            DropdownMenu(
                expanded = storesExpanded.value,
                onDismissRequest = { storesExpanded.value = false },
            ) {
                DropdownMenuItem(text = { Text(tr("All stores", "Vse trgovine")) }, onClick = onAllStores)
                DropdownMenuItem(text = { Text(tr("Clear", "Počisti")) }, onClick = onClearStores)
                HorizontalDivider()
                if (availableStoreFilters.isEmpty()) {
                    // A disabled row that only says there is nothing to pick yet.
                    DropdownMenuItem(
                        text = { Text(tr("No stores yet", "Še ni trgovin")) },
                        onClick = ResultsFilterNoOp,
                        enabled = false,
                    )
                }
                availableStoreFilters.forEach { option ->
                    DropdownMenuItem(
                        text = { ResultsFilterStoreLabel(option) },
                        onClick = ResultsFilterStoreToggleAction(onStoreToggle, option, selectedStoreKeys),
                        leadingIcon = { ResultsFilterStoreCheckbox(selectedStoreKeys, option, onStoreToggle) },
                    )
                }
            }
        }
    }
}
