package com.raltazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row content for the sort and store-filter dropdown. Every composition reads both states, and the
 * change handlers are kept across compositions per state object.
 */
@Suppress("KotlinFunctionalInterfaceVariables", "UNCHECKED_CAST")
internal class SortAndFilterItem(
    val selectedSortOption: ResultSortMode,
    val availableStoreFilters: List<StoreFilterOption>,
    val sortModes: List<ResultSortMode>,
    val selectedSortMode: MutableState<String>,
    val selectedStoreFilters: MutableState<List<String>>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when the inputs are unchanged
        if ((changed and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(650542998, changed, -1, "com.raltazo.app.ResultsScreen.<anonymous>.<anonymous>.<anonymous> (ShoppingAndResultsScreens.kt:3727)")
        }

        val selectedSortLabel = selectedSortOption.label
        // Stores whose key is currently selected, in the order of the available filters
        val selectedStores: MutableList<StoreFilterOption> = ArrayList()
        for (option in availableStoreFilters) {
            // Keeps only options whose key is selected, so a selected key with no matching option
            // gets no label. Labels follow the order of availableStoreFilters, not the order of
            // selection.
            if (ResultsScreenLambda310(selectedStoreFilters).toSet().contains(option.key)) {
                selectedStores.add(option)
            }
        }
        val selectedStoreLabels: MutableList<String> = ArrayList()
        for (option in selectedStores) {
            selectedStoreLabels.add(option.label)
        }
        val selectedSortKey = ResultsScreenLambda290(selectedSortMode)
        composer.startReplaceGroup(2123169638)
        // The handler is rebuilt only when a different state object is passed in, so the dropdown
        // gets the same lambda on every recomposition.
        val sortModeStateChanged = composer.changed(selectedSortMode)
        var rememberedSortHandler = composer.rememberedValue()
        if (sortModeStateChanged || rememberedSortHandler == Composer.Empty) {
            rememberedSortHandler = sortModeChangeHandler(selectedSortMode)
            composer.updateRememberedValue(rememberedSortHandler)
        }
        composer.endReplaceGroup()
        val onSortChanged = rememberedSortHandler as (String) -> Unit
        val selectedStoreKeys = ResultsScreenLambda310(selectedStoreFilters).toSet()
        composer.startReplaceGroup(2123176041)
        // This is keyed on the store state only, so a new availableStoreFilters list does not
        // replace the toggle handler.
        val storeStateChanged = composer.changed(selectedStoreFilters)
        var rememberedStoreHandler = composer.rememberedValue()
        if (storeStateChanged || rememberedStoreHandler == Composer.Empty) {
            rememberedStoreHandler = storeFilterChangeHandler(selectedStoreFilters)
            composer.updateRememberedValue(rememberedStoreHandler)
        }
        composer.endReplaceGroup()
        val onStoreToggled = rememberedStoreHandler as (String, Boolean) -> Unit
        // This lambda is not remembered and is rebuilt each composition. It selects every key
        // currently in availableStoreFilters.
        val onAllStores: () -> Unit = {
            ResultsScreenLambda311(selectedStoreFilters, availableStoreFilters.map { it.key })
        }
        composer.startReplaceGroup(2123191999)
        val clearStateChanged = composer.changed(selectedStoreFilters)
        var rememberedClearHandler = composer.rememberedValue()
        if (clearStateChanged || rememberedClearHandler == Composer.Empty) {
            // Clearing writes an empty list, so no store stays selected.
            val clearHandler: () -> Unit = { ResultsScreenLambda311(selectedStoreFilters, listOf<String>()) }
            composer.updateRememberedValue(clearHandler)
            rememberedClearHandler = clearHandler
        }
        composer.endReplaceGroup()
        val onClearStores = rememberedClearHandler as () -> Unit
        ResultsFilterDropdown(selectedSortLabel, selectedStoreLabels, sortModes, selectedSortKey, onSortChanged, availableStoreFilters, selectedStoreKeys, onStoreToggled, onAllStores, onClearStores, composer, 2359872)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
