/*
 * Click callback that flips buyAgainExpanded, so repeated clicks alternate between expanded and
 * collapsed.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class ToggleBuyAgainExpandedAction(
    private val buyAgainExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        buyAgainExpanded.value = !buyAgainExpanded.value
    }
}
