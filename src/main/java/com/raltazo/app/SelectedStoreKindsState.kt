package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Selected store kinds. */
internal object SelectedStoreKindsState : Lambda<MutableState<List<String>>>(0), Function0<MutableState<List<String>>> {
    /**
     * Each call returns a new state holding an empty list of store kinds.
     */
    override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList<String>())
}
