/*
 * Stores typed new list names cut to their first 80 characters. Longer input is silently
 * truncated.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class NewListNameLimitHandler(
    private val newListName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        newListName.value = value.take(80)
    }
}
