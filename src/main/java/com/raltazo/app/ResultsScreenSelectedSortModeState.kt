/*
 * Each call creates a fresh String state preset to the key of ResultSortMode.PRICE_ASC rather than
 * empty.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object ResultsScreenSelectedSortModeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(ResultSortMode.PRICE_ASC.key)
}
