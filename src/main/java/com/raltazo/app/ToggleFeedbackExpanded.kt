/*
 * Click callback that flips the shared expanded flag, so repeated calls alternate between open and
 * closed.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ToggleFeedbackExpanded(
    private val feedbackExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        feedbackExpanded.value = !feedbackExpanded.value
    }
}
