/*
 * Composable title slot showing the shopping list's name.
 */
package com.raltazo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ListTitleText(
    private val detail: ShoppingListDetail?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null detail shows the fixed two-language fallback title instead.
        Text(text = detail?.name ?: tr("Shopping list", "Nakupovalni seznam"))
    }
}
