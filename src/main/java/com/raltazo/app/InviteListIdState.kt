/*
 * Creates the invite list id state as an empty string; the invite menu item later sets a list id.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class InviteListIdState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
