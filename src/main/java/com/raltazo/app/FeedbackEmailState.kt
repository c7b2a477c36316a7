package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Optional contact email in the feedback card. */
internal object FeedbackEmailState : Lambda<MutableState<String>>(0), Function0<MutableState<String>> {
    /**
     * Each call yields a new empty state; empty means no contact email given.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
