package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * List id awaiting delete confirmation. Null means no list deletion is waiting for confirmation.
 */
internal object PendingDeleteListIdState : () -> MutableState<String?> {
    /**
     * Each call starts at null, meaning no delete confirmation is pending yet.
     */
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
