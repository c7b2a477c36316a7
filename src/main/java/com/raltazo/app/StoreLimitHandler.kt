/*
 * Stores store input cut to 80 characters. For example, 85 typed characters keep only the first
 * 80.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class StoreLimitHandler(
    private val store: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        store.value = value.take(80)
    }
}
