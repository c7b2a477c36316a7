package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Alert id for the add-to-list flow; none at start. */
internal object AddToListAlertIdState : () -> MutableState<String?> {
    /**
     * Each call builds a fresh state starting at null, meaning no alert selected.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
