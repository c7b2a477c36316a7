package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Display name of the list pending deletion. Stays empty until a deletion is requested, and is set
 * alongside the pending delete id.
 */
internal object PendingDeleteListNameState : () -> MutableState<String> {
    /**
     * Each call starts at an empty name, used only while a delete is pending.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
