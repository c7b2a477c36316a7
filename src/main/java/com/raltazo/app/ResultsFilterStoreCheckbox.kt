/*
 * Renders a checkbox that is ticked when the option's key is in the selected set, and reports each
 * change with that key and the new checked value.
 */
package com.raltazo.app

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ResultsFilterStoreCheckbox(
    selectedStoreKeys: Set<String>,
    option: StoreFilterOption,
    onStoreToggle: (String, Boolean) -> Unit
) {
    Checkbox(
        checked = option.key in selectedStoreKeys,
        onCheckedChange = remember(onStoreToggle, option) {
            { isChecked -> onStoreToggle(option.key, isChecked) }
        }
    )
}
