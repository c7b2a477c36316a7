/*
 * Renders the text inside a row, such as a button, showing "Saving..." while isLoading is true and
 * "Save item" otherwise.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ShoppingListItemSheetButtonLabel(
    private val isLoading: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (isLoading) "Saving..." else "Save item")
    }
}
