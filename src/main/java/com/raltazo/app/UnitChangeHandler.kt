/*
 * Writes each unit edit into the shared unit state exactly as entered.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class UnitChangeHandler(
    private val unit: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        unit.value = value
    }
}
