/*
 * Shows a store option's label on a single line, cutting long names with a trailing ellipsis.
 */
package com.raltazo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun ResultsFilterStoreLabel(option: StoreFilterOption) {
    Text(
        option.label,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
