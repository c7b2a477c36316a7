package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class FeedbackMessageChanged(
    private val feedbackMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input is cut to its first 1500 characters, not rejected.
        feedbackMessage.value = it.take(1500)
    }
}
