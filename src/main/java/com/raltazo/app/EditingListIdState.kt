package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** List id currently being edited; none at start. */
internal object EditingListIdState : () -> MutableState<String?> {
    /**
     * Each call makes an independent state at null, meaning no list is being edited.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
