/*
 * Each call yields a new Compose string state whose starting value is the "__all_stores__" marker.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShoppingListDetailSelectedStoreFilter : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("__all_stores__")
    }
}
