/*
 * Each call returns a new Compose string state that starts as the empty string.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShoppingListDetailPendingDeleteItemName : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
