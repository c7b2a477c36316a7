/*
 * Builds the sort-and-filter row of a lazy list. It turns the chosen sort mode and the stored
 * store keys into labels and key sets, wraps the two mutable states in change callbacks, and
 * passes everything to ResultsFilterDropdown. Every read and write of those states goes through
 * the getter and setter helpers.
 */
package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("KotlinFunctionalInterfaceVariables")
internal class SortAndFilterItem(
    val selectedSortOption: ResultSortMode,
    val availableStoreFilters: List<StoreFilterOption>,
    val sortModes: List<ResultSortMode>,
    val selectedSortMode: MutableState<String>,
    val selectedStoreFilters: MutableState<List<String>>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        val selectedSortLabel = selectedSortOption.label
        // Stores whose key is currently selected, in the order of the available filters
        val selectedStores: MutableList<StoreFilterOption> = ArrayList()
        // The selected keys are read again and turned into a set for each option. Stored keys with
        // no matching option produce no label.
        for (option in availableStoreFilters) {
            if (getSelectedStoreFilters(selectedStoreFilters).toSet().contains(option.key)) {
                selectedStores.add(option)
            }
        }
        val selectedStoreLabels: MutableList<String> = ArrayList()
        for (option in selectedStores) {
            selectedStoreLabels.add(option.label)
        }
        // The sort key comes from the mutable state, while the label above comes from
        // selectedSortOption.
        val selectedSortKey = getSelectedSortMode(selectedSortMode)
        val onSortChanged: (String) -> Unit = remember(selectedSortMode) {
            ResultsSortModeChange(selectedSortMode)
        }
        val selectedStoreKeys = getSelectedStoreFilters(selectedStoreFilters).toSet()
        // Each callback is remembered against its state object, so the same instance is reused
        // across recompositions while that state object stays the same.
        val onStoreToggled: (String, Boolean) -> Unit = remember(selectedStoreFilters) {
            ResultsStoreFilterToggle(selectedStoreFilters)
        }
        // This callback is not remembered, so it is rebuilt on each composition and selects every
        // key in this item's availableStoreFilters. For example, three options give three keys.
        val onAllStores: () -> Unit = {
            setSelectedStoreFilters(selectedStoreFilters, availableStoreFilters.map { it.key })
        }
        val onClearStores: () -> Unit = remember(selectedStoreFilters) {
            { setSelectedStoreFilters(selectedStoreFilters, listOf<String>()) }
        }
        ResultsFilterDropdown(
            selectedSortLabel,
            selectedStoreLabels,
            sortModes,
            selectedSortKey,
            onSortChanged,
            availableStoreFilters,
            selectedStoreKeys,
            onStoreToggled,
            onAllStores,
            onClearStores,
        )
    }
}
