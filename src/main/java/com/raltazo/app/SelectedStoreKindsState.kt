/*
 * Factory returning a new observable list of store kinds, starting empty with none selected, per
 * call.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Selected store kinds. */
internal object SelectedStoreKindsState : () -> MutableState<List<String>> {
    override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList<String>())
}
