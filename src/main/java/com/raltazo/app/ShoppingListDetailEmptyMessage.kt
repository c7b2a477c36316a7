/*
 * Shows one line of body-medium text inside the calling column, built by trf from a fixed message
 * and the store filter label passed to the constructor.
 */
package com.raltazo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ShoppingListDetailEmptyMessage(
    private val selectedStoreFilterLabel: String
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope argument is not used, so only the constructor label changes what this
        // shows.
        Text(
            text = trf("Switch back to All stores or add an item for %s.", selectedStoreFilterLabel),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
