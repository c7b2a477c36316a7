/*
 * Stores typed item names cut to their first 220 characters. Longer input is silently truncated.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ItemNameLimitHandler(
    private val itemName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        itemName.value = value.take(220)
    }
}
