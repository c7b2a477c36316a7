package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Whether only selected stores are shown; on by default. */
internal object ShowOnlySelectedStoresState : Lambda<MutableState<Boolean>>(0), Function0<MutableState<Boolean>> {
    /**
     * Unlike the other flags this starts true, so filtering to selected stores is on.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
