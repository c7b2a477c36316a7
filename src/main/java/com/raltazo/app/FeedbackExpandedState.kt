package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Lambda

/** Whether the feedback card is expanded. */
internal object FeedbackExpandedState : Lambda<MutableState<Boolean>>(0), Function0<MutableState<Boolean>> {
    /**
     * Each call returns a new state starting collapsed, as false means not expanded.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
