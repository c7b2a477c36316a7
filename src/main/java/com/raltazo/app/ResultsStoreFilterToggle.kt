/*
 * Adds or removes a store id in the shared filter list, assigning a new list on every call.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ResultsStoreFilterToggle(
    private val storeFiltersState: MutableState<List<String>>
) : (String, Boolean) -> Unit {
    override fun invoke(sourceId: String, checked: Boolean) {
        storeFiltersState.value =
            when {
                // distinct() stops a repeated check from adding a duplicate, and unchecking
                // removes every occurrence of the id.
                checked -> (storeFiltersState.value + sourceId).distinct()
                else -> storeFiltersState.value.filterNot { it == sourceId }
            }
    }
}
