package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Null means no list deletion is waiting for confirmation.
 */
internal class PendingDeleteListIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null as String?)
}
