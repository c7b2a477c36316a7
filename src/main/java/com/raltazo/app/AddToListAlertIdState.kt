package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Alert id for the add-to-list flow; none at start. */
internal object AddToListAlertIdState : Lambda<MutableState<String?>>(0), Function0<MutableState<String?>> {
    /**
     * Each call builds a fresh state starting at null, meaning no alert selected.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
