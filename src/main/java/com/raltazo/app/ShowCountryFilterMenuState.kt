package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Whether the country filter menu is shown. */
internal object ShowCountryFilterMenuState : Lambda<MutableState<Boolean>>(0), Function0<MutableState<Boolean>> {
    /**
     * Each call returns a new state starting false, so the menu starts closed.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
