package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether the country filter menu is shown. */
internal object ShowCountryFilterMenuState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state starting false, so the menu starts closed.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
