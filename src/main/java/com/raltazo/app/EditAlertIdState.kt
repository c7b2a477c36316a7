package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Alert id being edited; none at start. */
internal object EditAlertIdState : () -> MutableState<String?> {
    /**
     * Each call returns a new state at null; null means no alert is being edited.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
