package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Whether the feedback card is expanded. */
internal object FeedbackExpandedState : () -> MutableState<Boolean> {
    /**
     * Each call returns a new state starting collapsed, as false means not expanded.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
