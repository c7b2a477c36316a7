package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Optional contact email in the feedback card. */
internal object FeedbackEmailState : () -> MutableState<String> {
    /**
     * Each call yields a new empty state; empty means no contact email given.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
