/*
 * Shows a tune icon beside a sort option only when its key equals the selected key, and otherwise
 * emits nothing, so only the matching option gets the mark.
 */
package com.raltazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun ResultsFilterSelectedIcon(
    option: ResultSortMode,
    selectedSortKey: String
) {
    if (option.key == selectedSortKey) {
        Icon(Icons.Default.Tune, contentDescription = null)
    }
}
