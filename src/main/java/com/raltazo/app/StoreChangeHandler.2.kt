package com.raltazo.app

import androidx.compose.runtime.MutableState

/**
 * Stores the store text as typed, unlike StoreChangeLimited's 80-char cap.
 */
internal class StoreChangeHandler(
    private val storeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        storeState.value = it
    }
}
