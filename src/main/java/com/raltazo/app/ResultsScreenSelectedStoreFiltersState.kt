/*
 * Each call gives a new MutableState holding an empty list, so no store filter starts selected.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object ResultsScreenSelectedStoreFiltersState : () -> MutableState<List<String>> {
    override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList())
}
