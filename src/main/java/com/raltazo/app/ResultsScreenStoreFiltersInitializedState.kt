/*
 * Every invoke builds a separate Boolean state whose starting value is false, never a shared one.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object ResultsScreenStoreFiltersInitializedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
