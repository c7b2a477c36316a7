package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Stores the unit text exactly as typed, with no length cap.
 */
internal class UnitChangeHandler(
    private val unitState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        unitState.value = it
    }
}
