package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Selected country codes for the country filter. */
internal object SelectedCountryCodesState : () -> MutableState<List<String>> {
    /**
     * Each call starts with an empty list, so no country codes are selected initially.
     */
    override fun invoke(): MutableState<List<String>> = mutableStateOf(emptyList<String>())
}
