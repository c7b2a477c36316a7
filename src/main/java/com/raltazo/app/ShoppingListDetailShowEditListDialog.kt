/*
 * Each call creates a new Compose state holding a boolean that begins as false.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShoppingListDetailShowEditListDialog : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
