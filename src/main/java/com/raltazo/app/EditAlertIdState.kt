package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Alert id being edited; none at start. */
internal object EditAlertIdState : Lambda<MutableState<String?>>(0), Function0<MutableState<String?>> {
    /**
     * Each call returns a new state at null; null means no alert is being edited.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
