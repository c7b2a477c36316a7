/*
 * Creates a new quantity state holding "1" each time it is invoked.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object QuantityDefault : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("1")
    }
}
