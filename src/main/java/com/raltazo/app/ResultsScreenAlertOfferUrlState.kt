/*
 * Each call yields a new MutableState<String?> holding null, so callers never share one instance.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object ResultsScreenAlertOfferUrlState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
