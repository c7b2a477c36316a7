/*
 * Text-change callback that stores the feedback email in shared state; input longer than 255
 * characters is truncated, not rejected.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class FeedbackEmailChanged(
    private val feedbackEmail: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        feedbackEmail.value = value.take(255)
    }
}
