package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether only selected stores are shown; on by default. */
internal object ShowOnlySelectedStoresState : () -> MutableState<Boolean> {
    /**
     * Unlike the other flags this starts true, so filtering to selected stores is on.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
