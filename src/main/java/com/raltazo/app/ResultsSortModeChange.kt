/*
 * Invoking it writes the given sort key straight into the shared sort mode state, which recomposes
 * any readers.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ResultsSortModeChange(
    private val sortModeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        sortModeState.value = value
    }
}
