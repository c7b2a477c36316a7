/*
 * Text-change callback that stores the feedback message in shared state; input longer than 1500
 * characters is truncated, not rejected.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class FeedbackMessageChanged(
    private val feedbackMessage: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        feedbackMessage.value = value.take(1500)
    }
}
