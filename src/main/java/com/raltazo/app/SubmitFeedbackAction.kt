/*
 * Click callback that reads the email and message state when it is invoked, not when it is
 * constructed, and passes both values to the submit handler.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class SubmitFeedbackAction(
    private val onSubmitFeedback: (String, String) -> Unit,
    private val feedbackEmail: MutableState<String>,
    private val feedbackMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSubmitFeedback(feedbackEmail.value, feedbackMessage.value)
    }
}
