/*
 * Each call creates a new Compose boolean state, but unlike its false-starting neighbours, this
 * one starts true.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShoppingListDetailPossibleMatchesExpanded : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(true)
    }
}
