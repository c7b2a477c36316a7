package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ResultsSortModeChange(
    private val selectedSortModeDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Any string is stored as is, including keys no sort mode uses.
        selectedSortModeDelegate.value = it
    }
}
