package com.raltazo.app

import androidx.compose.runtime.MutableState

private class UnitChangeHandler(
    private val unit: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Stores the text as typed; unlike item name and store, not capped.
        unit.value = value
    }
}
