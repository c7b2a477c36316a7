package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether the language menu is visible. */
internal object ShowLanguageMenuState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state starting false, so the menu starts closed.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
