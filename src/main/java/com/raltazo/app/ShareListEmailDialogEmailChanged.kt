package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ShareListEmailDialogEmailChanged(
    private val emailDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input past 255 characters is dropped, so longer pasted text is truncated silently.
        emailDelegate.value = it.take(255)
    }
}
