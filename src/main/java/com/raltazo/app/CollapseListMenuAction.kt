/*
 * Closes whichever list menu is open by setting the shared expanded-menu id to null.
 */
package com.raltazo.app

import androidx.compose.runtime.MutableState

internal class CollapseListMenuAction(
    private val expandedListMenuId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedListMenuId.value = null
    }
}
