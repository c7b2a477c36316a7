/*
 * Factory returning a new observable message state, starting empty, on each call.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Feedback message text. */
internal object FeedbackMessageState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
