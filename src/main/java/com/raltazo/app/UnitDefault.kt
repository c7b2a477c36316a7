/*
 * Creates a new unit state starting at "pcs" each time it is invoked.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object UnitDefault : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("pcs")
    }
}
