package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Selected country codes for the country filter. */
internal object SelectedCountryCodesState : Lambda<MutableState<List<String>>>(0), Function0<MutableState<List<String>>> {
    /**
     * Each call starts with an empty list, so no country codes are selected initially.
     */
    override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList<String>())
}
