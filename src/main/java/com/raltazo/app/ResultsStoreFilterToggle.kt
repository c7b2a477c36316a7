package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ResultsStoreFilterToggle(
    private val selectedStoreFiltersDelegate: MutableState<List<String>>
) : (String, Boolean) -> Unit {
    override fun invoke(sourceId: String, checked: Boolean) {
        selectedStoreFiltersDelegate.value =
            when {
                // distinct keeps one entry per id even if checked twice; unchecking removes every
                // copy.
                checked -> (selectedStoreFiltersDelegate.value + sourceId).distinct()
                else -> selectedStoreFiltersDelegate.value.filterNot { it == sourceId }
            }
    }
}
